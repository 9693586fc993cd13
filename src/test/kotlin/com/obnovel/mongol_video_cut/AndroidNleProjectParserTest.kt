/*
 * Checks how AndroidNleProjectParser turns project JSON into the track and item model: plain
 * fields, keyframes, filters, effects and adjustments, the defaults and zIndex given when keys are
 * missing, and how file paths are resolved against app_flutter and then the cache directory.
 * parseItems wraps item objects in a one-track project of type 2 and returns that track's items,
 * so each test lists only the items it cares about. Files are written into the Robolectric app's
 * directories so that the parser's existence checks have something to find.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidNleProjectParserTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The directory that {docs} and bare relative paths are looked up in first.
     */
    private val docsDir = File(context.filesDir.parentFile, "app_flutter")

    private fun parseItems(vararg items: String) =
        AndroidNleProjectParser.parse(context, """{"tracks":[{"id":"t","type":2,"items":[${items.joinToString(",")}]}]}""")
            .tracks[0].items

    @Test
    fun parsesTracksAndKeyedItemsIntoTheModel() {
        val project = AndroidNleProjectParser.parse(
            context,
            """{"canvasRatio":"9:16","monitorWidth":320,"canvasBackgroundType":"gradient","tracks":[
              {"id":"v1","type":0,"isMuted":true,"items":[{"id":"clip1","item_type":"video","startTime":500,
                "duration":2000,"trimStart":100,"trimDuration":4000,"speed":2,"dx":12.5,"dy":-4,
                "preferredWidth":1080,"preferredHeight":1920,"fitMode":"fit","fadeInDuration":1.5,
                "dxKeyframes":[{"timeMs":0,"value":1},{"time":300,"value":2,"curve":"ease"}],
                "filter":{"id":7,"name":"warm","intensity":0.5,"lutPath":"/lut.png"},
                "effects":[{"type":"blur","intensity":0.4},{"type":"grayscale"}],
                "adjustment":{"brightness":0.1,"contrast":1.2,"saturation":0.9,"temp":3,"tint":-2}}]},
              {"id":"e1","type":5,"items":[{"id":"fx","item_type":"effect","effect":{"type":"negative","intensity":0.7}}]}]}"""
        )
        assertEquals("9:16", project.canvasRatio)
        // The integer 320 is read as the Double 320.0.
        assertEquals(320.0, project.monitorWidth)
        assertEquals("gradient", project.canvasBackgroundType)
        assertEquals(listOf("v1", "e1"), project.tracks.map { it.id })
        // Type number 0 maps to VIDEO and 5 to EFFECT.
        assertEquals(listOf(AndroidNleTrackType.VIDEO, AndroidNleTrackType.EFFECT), project.tracks.map { it.type })
        assertEquals(true, project.tracks[0].isMuted)
        val clip = project.tracks[0].items[0]
        assertEquals("clip1", clip.id)
        assertEquals(listOf(500L, 2000L, 100L, 4000L), listOf(clip.startTimeMs, clip.durationMs, clip.trimStartMs, clip.trimDurationMs))
        assertEquals(listOf(2.0, 12.5, -4.0, 1080.0, 1920.0), listOf(clip.speed, clip.dx, clip.dy, clip.preferredWidth, clip.preferredHeight))
        assertEquals("fit", clip.fitMode)
        // fadeInDuration 1.5 comes out as 1500 ms, so that key is in seconds, while startTime and
        // duration are already milliseconds.
        assertEquals(1500.0, clip.fadeInDurationMs, 0.0)
        // A keyframe's time may come under either timeMs or time; a missing curve stays null.
        assertEquals(listOf(AndroidNleKeyframe(0, 1f, null), AndroidNleKeyframe(300, 2f, "ease")), clip.dxKeyframes)
        // The filter's fields with no key in the JSON come out null.
        assertEquals(AndroidNleFilterConfig(7, "warm", null, 0.5, "/lut.png", null), clip.filter)
        // An effect with no intensity gets 1.0.
        assertEquals(listOf(AndroidNleEffect("blur", 0.4), AndroidNleEffect("grayscale", 1.0)), clip.effects)
        assertEquals(AndroidNleAdjustment(0.1, 1.2, 0.9, 3.0, -2.0), clip.adjustment)
        // On an effect item, its single effect object becomes a one-element effects list.
        assertEquals(listOf(AndroidNleEffect("negative", 0.7)), project.tracks[1].items[0].effects)
    }

    @Test
    fun appliesDefaultsAndZIndexByType() {
        val items = parseItems(
            """{"item_type":"text"}""", """{"item_type":"subtitle_vertical"}""",
            """{"item_type":"sticker"}""", """{"item_type":"sticker","isAboveText":true}""",
            """{"item_type":"pip"}""", """{"item_type":"video"}""", """{"item_type":"pip","zIndex":7}""", "{}",
        )
        // Expected zIndex by item_type: text and subtitle_vertical 300, sticker 200 or 400 with
        // isAboveText, pip 100, video and an item with no keys 0; an explicit zIndex of 7
        // overrides the pip default.
        assertEquals(listOf(300, 300, 200, 400, 100, 0, 7, 0), items.map { it.zIndex })
        val plain = items.last()
        assertEquals("", plain.id)
        // An item with no keys is read as a video with unit scale, opacity and speed, zero offsets
        // and size, fill fit mode, no file, no filter and no entrance animation.
        assertEquals("video", plain.itemType)
        assertEquals(listOf(0.0, 0.0, 1.0, 1.0, 1.0), listOf(plain.dx, plain.dy, plain.scale, plain.opacity, plain.speed))
        assertEquals(listOf(0.0, 0.0), listOf(plain.preferredWidth, plain.preferredHeight))
        assertEquals("fill", plain.fitMode)
        assertNull(plain.filePath)
        assertNull(plain.filter)
        assertEquals("none", plain.animInType)
    }

    @Test
    fun emptyOrNullAnimationTypesBecomeNone() {
        val items = parseItems(
            """{"animInType":"null","animOutType":""}""",
            """{"animInType":"fade_in","animOutType":"zoom_out","animInDuration":300}""",
        )
        // Both the string "null" and the empty string become none.
        assertEquals(listOf("none", "none"), listOf(items[0].animInType, items[0].animOutType))
        assertEquals(listOf("fade_in", "zoom_out"), listOf(items[1].animInType, items[1].animOutType))
        // animInDuration is read as Long milliseconds.
        assertEquals(300L, items[1].animInDuration)
    }

    @Test
    fun keepsSpeedCachedPathOnlyWhenTheFileExists() {
        // speedCachedPath is kept only when its file exists; a path to a missing file becomes
        // null.
        val cached = File(context.cacheDir, "speed_2x.mp4").apply { writeText("x") }
        val items = parseItems(
            """{"speedCachedPath":"${cached.absolutePath}"}""",
            """{"speedCachedPath":"${File(context.cacheDir, "gone.mp4").absolutePath}"}""",
        )
        assertEquals(cached.absolutePath, items[0].speedCachedPath)
        assertNull(items[1].speedCachedPath)
    }

    @Test
    fun resolvesDocsAndRelativePathsAgainstAppFlutterThenCache() {
        // The {docs}/ prefix and a bare relative path both resolve to app_flutter when the file is
        // there; a relative path found only in cacheDir resolves there; one found in neither stays
        // as given; the string "null" becomes null.
        File(docsDir, "clips").mkdirs()
        val inDocs = File(docsDir, "clips/a.mp4").apply { writeText("a") }
        val inCache = File(context.cacheDir, "b.png").apply { writeText("b") }
        val items = parseItems(
            """{"filePath":"{docs}/clips/a.mp4"}""", """{"filePath":"clips/a.mp4"}""",
            """{"filePath":"b.png"}""", """{"filePath":"missing.png"}""", """{"filePath":"null"}""",
        )
        assertEquals(
            listOf(inDocs.absolutePath, inDocs.absolutePath, inCache.absolutePath, "missing.png", null),
            items.map { it.filePath },
        )
    }
}
