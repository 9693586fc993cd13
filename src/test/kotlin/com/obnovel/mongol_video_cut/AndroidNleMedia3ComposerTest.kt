/*
 * Exercises AndroidNleMedia3Composer on projects parsed from inline JSON: export target sizes, the
 * Composition's sequences of EditedMediaItems, the order of video effects and overlays, keyframe
 * interpolation, image-sequence frames and canvas background bitmaps. build() parses a project and
 * calls buildCompositionResult for 1080P at 30 fps. describe() turns an EditedMediaItem into a
 * one-line string, so a whole sequence can be compared in one assertion. Shader uniforms and
 * overlay items live in private fields and are read by reflection.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.media3.common.Effect
import androidx.media3.common.util.GlProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.EditedMediaItem
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidNleMedia3ComposerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * extra is placed before "tracks" as is, so it must end with a comma.
     */
    private fun project(tracks: String, extra: String = "") =
        AndroidNleProjectParser.parse(context, """{$extra "tracks":[$tracks]}""")

    private fun build(tracks: String, extra: String = "") =
        AndroidNleMedia3Composer.buildCompositionResult(context, project(tracks, extra), "1080P", 30)

    private fun describe(item: EditedMediaItem): String {
        // An item without a local configuration is a gap, shown by its length in microseconds.
        val local = item.mediaItem.localConfiguration ?: return "gap ${item.durationUs}"
        val clip = item.mediaItem.clippingConfiguration
        val speed = item.speedProvider?.let { "${it.javaClass.simpleName} ${it.getSpeed(0)}" } ?: "1x"
        // Images show imageDurationMs and clips their clipping window in ms; audio and video are
        // the inverse of the remove flags, followed by the audio processor class names. An empty
        // list leaves a trailing space, which the expected strings keep.
        return "${File(local.uri.path!!).name} ${if (local.imageDurationMs > 0) "image ${local.imageDurationMs}" else "${clip.startPositionMs}..${clip.endPositionMs}"} $speed" +
            " audio=${!item.removeAudio} video=${!item.removeVideo} " +
            item.effects.audioProcessors.joinToString(",") { it.javaClass.simpleName }
    }

    @Test
    fun computesTargetSizesFromLabelRatioAndFirstClip() {
        val wide = project("")
        val sizes = listOf("720P", "720", "2k", "4K", "1080P", null).map {
            AndroidNleMedia3Composer.computeTargetDimensions(context, wide, it)
        }
        // Labels are read without regard to case and a bare "720" counts as well; 2K is 2560x1440,
        // and null falls back to 1920x1080.
        assertEquals(listOf(1280 to 720, 1280 to 720, 2560 to 1440, 3840 to 2160, 1920 to 1080, 1920 to 1080), sizes)
        fun size(tracks: String, extra: String = "") =
            AndroidNleMedia3Composer.computeTargetDimensions(context, project(tracks, extra), "720P")
        // At 720P, 9:16 gives portrait 720x1280 and 4:3 gives 960x720; "original" with no clip
        // keeps 16:9.
        assertEquals(720 to 1280, size("", """"canvasRatio":"9:16","""))
        assertEquals(960 to 720, size("", """"canvasRatio":"4:3","""))
        assertEquals(1280 to 720, size("", """"canvasRatio":"original","""))
        // preferredRotation 90 swaps the 1920x1080 source to portrait, giving 720x1280, and a
        // square 500x500 preferred size gives 720x720.
        assertEquals(720 to 1280, size("""{"type":0,"items":[{"originalWidth":1920,"originalHeight":1080,"preferredRotation":90}]}"""))
        assertEquals(720 to 720, size("""{"type":0,"items":[{"preferredWidth":500,"preferredHeight":500}]}"""))
        assertEquals(1280 to 720, size("""{"type":0,"items":[{"originalWidth":0}]}"""))
        // 720 x 721/720 gives a width of 721, which comes out as 722, an even number, while the
        // short side stays 720.
        assertEquals(722 to 720, size("", """"canvasRatio":"721:720","""))
    }

    @Test
    fun buildsVideoGapsAudioTracksAndHasAudio() {
        val cached = File(context.cacheDir, "cached.mp4").apply { writeText("x") }
        // Main items are listed out of order and sorted by startTime. a.png runs 0 to 2000 and b
        // starts at 3000, which leaves a 1000 ms gap. b's trimStart 500 and trimDuration 2000 give
        // 500..2500 at speed 2. c has an existing speedCachedPath, so cached.mp4 takes its place
        // over 0..1000 with no speed provider, although its speed is 3.
        val result = build(
            """{"type":0,"items":[
                {"id":"b","filePath":"/m/b.mp4","startTime":3000,"duration":1000,"trimStart":500,"trimDuration":2000,"speed":2,"volume":0.5},
                {"id":"a","filePath":"/m/a.png","isImage":true,"startTime":0,"duration":2000},
                {"id":"c","filePath":"/m/c.mp4","speedCachedPath":"${cached.absolutePath}","startTime":4000,"duration":1000,"trimDuration":1000,"speed":3}]},
               {"type":1,"items":[{"filePath":"/m/s2.mp3","startTime":1000,"duration":500,"trimDuration":500},
                {"filePath":"/m/s1.mp3","startTime":0,"duration":500,"trimDuration":500,"speed":1.5}]},
               {"type":1,"isMuted":true,"items":[{"filePath":"/m/muted.mp3","duration":500}]},
               {"type":1,"items":[{"filePath":"/m/late.mp3","startTime":200,"duration":100,"trimStart":50,"trimDuration":100}]}"""
        )
        val sequences = result.composition.sequences.map { seq -> seq.editedMediaItems.map { describe(it) } }
        assertEquals(
            listOf(
                listOf(
                    "a.png image 2000 1x audio=false video=true ",
                    "gap 1000000",
                    "b.mp4 500..2500 EditedMediaItemSpeedProvider 2.0 audio=true video=true AndroidNlePcm16Converter,AndroidNleVolumeProcessor",
                    "cached.mp4 0..1000 1x audio=true video=true AndroidNlePcm16Converter,AndroidNleVolumeProcessor",
                ),
                listOf(
                    "s1.mp3 0..500 SingleAudioEditedItemSpeedProvider 1.5 audio=true video=false AndroidNlePcm16Converter,AndroidNleVolumeProcessor",
                    "gap 500000",
                    "s2.mp3 0..500 1x audio=true video=false AndroidNlePcm16Converter,AndroidNleVolumeProcessor",
                ),
                listOf("gap 200000", "late.mp3 50..150 1x audio=true video=false AndroidNlePcm16Converter,AndroidNleVolumeProcessor"),
            ),
            sequences,
        )
        assertEquals(30, result.composition.sequences[0].editedMediaItems[0].frameRate)
        assertTrue(result.hasAudio)

        // A muted main track that holds only video removes the audio and leaves hasAudio false; an
        // unmuted video clip counts as audio even when there is no audio track.
        val mutedVideoOnly = build("""{"type":0,"isMuted":true,"items":[{"filePath":"/m/a.mp4","duration":1000,"trimDuration":1000}]}""")
        assertEquals("a.mp4 0..1000 1x audio=false video=true ", describe(mutedVideoOnly.composition.sequences[0].editedMediaItems[0]))
        assertFalse(mutedVideoOnly.hasAudio)
        assertTrue(build("""{"type":0,"items":[{"filePath":"/m/a.mp4","duration":1000}]}""").hasAudio)
    }

    @Test
    fun stacksPipAboveMainAndPutsCanvasBelow() {
        // Picture-in-picture tracks (type 8) come before main, in reverse of their order in the
        // JSON, and a colour canvas adds a final image sequence.
        val result = build(
            """{"type":0,"items":[{"filePath":"/m/main.mp4","duration":1000}]},
               {"type":8,"items":[{"filePath":"/m/pip1.mp4","duration":1000}]},
               {"type":8,"items":[{"filePath":"/m/pip2.mp4","duration":3000}]}""",
            """"canvasBackgroundType":"color","canvasColor":-16776961,""",
        )
        val names = result.composition.sequences.map { File(it.editedMediaItems[0].mediaItem.localConfiguration!!.uri.path!!).name }
        assertEquals(listOf("pip2.mp4", "pip1.mp4", "main.mp4"), names.take(3))
        assertTrue(names[3].startsWith("nle_canvas_color_1920x1080"))
        // The canvas image lasts 3000 ms, the span of pip2, which ends latest of all the tracks.
        assertEquals(3000L, result.composition.sequences[3].editedMediaItems[0].mediaItem.localConfiguration!!.imageDurationMs)
        // With no canvas background set, a lone main clip gives a single sequence.
        assertEquals(1, build("""{"type":0,"items":[{"filePath":"/m/a.mp4","duration":1}]}""").composition.sequences.size)
    }

    /** A class's name; for the opacity effect, a lambda, the name of the program it makes. */
    private fun name(effect: Effect) = if (effect.javaClass.isSynthetic || effect.javaClass.isAnonymousClass) {
        (effect as GlEffect).toGlShaderProgram(context, false).javaClass.simpleName
    } else {
        effect.javaClass.simpleName
    }

    private fun opacityAt(effect: Effect, timeMs: Long): Float {
        val program = (effect as GlEffect).toGlShaderProgram(context, false) as AndroidNleMedia3Composer.AndroidNleOpacityGlShaderProgram
        // drawFrame takes microseconds, so timeMs is multiplied by 1000 before uOpacity is read
        // back.
        program.drawFrame(1, timeMs * 1000)
        val glProgram = program.javaClass.getDeclaredField("glProgram").apply { isAccessible = true }.get(program) as GlProgram
        return glProgram.getFloatUniform("uOpacity")
    }

    @Test
    fun ordersVideoEffectsAndOverlays() {
        val clip = """{"type":0,"items":[{"filePath":"/m/a.mp4","duration":1000,"opacity":0.5}]}"""
        val overlays = """{"type":2,"items":[{"id":"text","item_type":"text","startTime":5}]},
            {"type":3,"items":[{"id":"above","item_type":"sticker","isAboveText":true},{"id":"below","item_type":"sticker"},
              {"id":"top","item_type":"sticker","zIndex":900},{"id":"late","item_type":"sticker","startTime":9,"zIndex":200}]},
            {"type":6,"items":[{"id":"sub","item_type":"subtitle_horizontal"}]}"""
        fun effects(tracks: String) = build(tracks).composition.sequences[0].editedMediaItems[0].effects.videoEffects
        // A clip with opacity keyframes and nothing else gets only the user transformation, the
        // opacity program and the Presentation.
        assertEquals(
            listOf("AndroidNleUserTransformation", "AndroidNleOpacityGlShaderProgram", "Presentation"),
            effects("""{"type":0,"items":[{"filePath":"/m/a.mp4","duration":1000,"opacityKeyframes":[{"timeMs":0,"value":1}]}]}""")
                .map { name(it) },
        )
        // Adds text, sticker and subtitle overlays and a blur on an effect track; the global
        // effects sit between the opacity program and the Presentation, and one OverlayEffect
        // comes last.
        val all = effects("$clip,$overlays,{\"type\":5,\"items\":[{\"effect\":{\"type\":\"blur\"}}]}")
        assertEquals(
            listOf("AndroidNleUserTransformation", "AndroidNleOpacityGlShaderProgram", "AndroidNleGlobalMatrixTransformation", "AndroidNleGlobalRgbMatrix",
                "AndroidNleGlobalBlurEffect", "Presentation", "OverlayEffect"),
            all.map { name(it) },
        )
        // The Presentation scales any input, here 640x480, to the 1080P output of 1920x1080.
        assertEquals(listOf(1920, 1080), (all[5] as Presentation).getOutputSize(640, 480).let { listOf(it.width, it.height) })
        val order = (all[6] as OverlayEffect).overlays.map {
            (it as AndroidNleMedia3Composer.AndroidNleBitmapOverlay).javaClass.getDeclaredField("item")
                .apply { isAccessible = true }.get(it) as AndroidNleItem
        }
        // The two stickers below text come first, then sub and text, with sub (start 0) ahead of
        // text (start 5), then the above-text sticker; top, with zIndex 900, is last.
        assertEquals(listOf("below", "late", "sub", "text", "above", "top"), order.map { it.id })
    }

    @Test
    fun interpolatesKeyframesInEveryPart() {
        // Keyframe times count from the item's start at 1000 ms and are given out of order. dx -90
        // and 90 on a 360-wide monitor are a quarter of its width, a translation of -0.5 and 0.5.
        val keyed = """"startTime":1000,"duration":2000,"width":90,"opacity":0.8,
            "dxKeyframes":[{"timeMs":1000,"value":90},{"timeMs":0,"value":-90}],
            "opacityKeyframes":[{"timeMs":1000,"value":0.2},{"timeMs":500,"value":0.6}]"""
        val effects = build("""{"type":0,"items":[{"filePath":"/m/a.mp4",$keyed}]}""", """"monitorWidth":360,""")
            .composition.sequences[0].editedMediaItems[1].effects.videoEffects
        val transformation = effects[0] as AndroidNleMedia3Composer.AndroidNleUserTransformation
        fun translateX(timeMs: Long) = FloatArray(9).also { transformation.getMatrix(timeMs * 1000).getValues(it) }[Matrix.MTRANS_X]
        // Times are absolute: before 1000 the first keyframe holds, 1500 is halfway and gives 0,
        // and after 2000 the last keyframe holds.
        assertEquals(listOf(-0.5f, -0.5f, 0f, 0.5f, 0.5f), listOf(0L, 1000L, 1500L, 2000L, 2900L).map { translateX(it) })

        // The opacity keyframes replace the static 0.8: 0.6 is held until 1500, 1750 is halfway to
        // 0.2 and gives 0.4, and 0.2 is held after 2000.
        assertEquals(listOf(0.6f, 0.4f, 0.2f), listOf(1200L, 1750L, 2500L).map { Math.round(opacityAt(effects[1], it) * 10) / 10f })
        val plain = build("""{"type":0,"items":[{"filePath":"/m/a.mp4","opacity":0.6}]}""")
        assertEquals(0.6f, opacityAt(plain.composition.sequences[0].editedMediaItems[0].effects.videoEffects[1], 0), 1e-6f)

        val image = File(context.cacheDir, "sticker.png")
        image.outputStream().use { Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val overlay = AndroidNleMedia3Composer.AndroidNleBitmapOverlay(
            project("""{"type":3,"items":[{"filePath":"${image.absolutePath}",$keyed}]}""").tracks[0].items[0], 1920, 1080, 360.0,
        )
        // Alpha is 0 before the item starts at 1000 ms and from its end at 3000 ms; in between it
        // follows the same keyframes as the clip's opacity.
        val alphas = listOf(900L, 1000L, 1750L, 2999L, 3000L).map { overlay.getOverlaySettings(it * 1000).alphaScale }
        assertEquals(listOf(0f, 0.6f, 0.4f, 0.2f, 0f), alphas.map { Math.round(it * 10) / 10f })
        val settings = overlay.getOverlaySettings(1500_000)
        assertEquals(0f, settings.backgroundFrameAnchor.first, 1e-6f)
        // The 90-unit width on a 360 monitor is 480 px at 1920 wide; divided by the 30-px bitmap
        // width, that gives a scale of 16.
        assertEquals(90f * 1920 / 360 / 30, settings.scale.first, 1e-4f)
    }

    @Test
    fun showsAnImageSequenceFolderInNameOrderAt30Fps() {
        val folder = File(context.cacheDir, "seq").apply { mkdirs() }
        // The files hold text, not images; only their names are used here.
        listOf("f2.png", "f10.png", "f1.png").forEach { File(folder, it).writeText(it) }
        val overlay = AndroidNleMedia3Composer.AndroidNleBitmapOverlay(
            project("""{"type":3,"items":[{"filePath":"${folder.absolutePath}","startTime":1000,"duration":5000}]}""").tracks[0].items[0],
            1920, 1080, 360.0,
        )
        // Names are sorted as plain strings, so f10.png sits between f1.png and f2.png.
        assertEquals(listOf("f1.png", "f10.png", "f2.png"), overlay.ensureSequenceLoaded().map { it.name })
        // At 30 fps a frame lasts about 33.3 ms: 1034 is frame 1 and 1067 is frame 2, and 1100
        // would be frame 3, which wraps round to frame 0 of the three.
        val frames = listOf(1000L, 1034L, 1067L, 1100L).map { overlay.frameFileAt(it * 1000)!!.name }
        assertEquals(listOf("f1.png", "f10.png", "f2.png", "f1.png"), frames)
    }

    @Test
    fun paintsAVerticalGradientBackground() {
        val bitmap = AndroidNleMedia3Composer.buildBackgroundBitmap(
            project("", """"canvasBackgroundType":"gradient","canvasGradientColor1":-16777216,"canvasGradientColor2":-1,"""), 4, 3,
        )
        // The middle row of a 3-row gradient is halfway between the two colours: 0xFF808080,
        // between black and white.
        assertEquals(listOf(0xFF000000.toInt(), 0xFF808080.toInt(), -1), listOf(0, 1, 2).map { bitmap.getPixel(2, it) })
        // The "blur" background type fills the bitmap with canvasColor here, as the corner pixel
        // shows.
        val color = AndroidNleMedia3Composer.buildBackgroundBitmap(project("", """"canvasBackgroundType":"blur","canvasColor":-65536,"""), 4, 3)
        assertEquals(-65536, color.getPixel(3, 2))
    }
}
