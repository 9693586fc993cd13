/*
 * Drives the preview manager through the preview_control method channel the way the Dart side
 * would, then reads the manager's private player field to see what each call did to the
 * CompositionPlayer. Each test clears both singleton instance fields, rebuilds the manager on a
 * fresh MainActivity and writes the two project files under app_flutter. Time moves only when the
 * Robolectric main looper is idled, so positions, seeks and events depend on how many milliseconds
 * each test advances it.
 */
package com.obnovel.mongol_video_cut

import android.graphics.Bitmap
import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.transformer.CompositionPlayer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AndroidNlePreviewManagerTest {
    private lateinit var dart: DartSide
    /**
     * The app_flutter directory beside filesDir, which the project's {docs} paths resolve to.
     */
    private lateinit var docs: File
    private lateinit var manager: AndroidNlePreviewManager

    /** A 1 s image, then a 1 s clip trimmed from 2 s into its file. */
    private val project = """{"tracks":[{"type":0,"items":[
        {"filePath":"{docs}/photo.png","isImage":true,"startTime":0,"duration":1000},
        {"filePath":"{docs}/clip.mp4","startTime":1000,"duration":1000,"trimStart":2000,"trimDuration":1000}]}]}"""

    @Before
    fun start() {
        // The managers are process-wide singletons; each test starts them anew on its own app.
        ReflectionHelpers.setStaticField(AndroidNlePreviewManager::class.java, "instance", null)
        ReflectionHelpers.setStaticField(AndroidNleExportManager::class.java, "instance", null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
        manager = AndroidNlePreviewManager.get(activity)
        // Both files hold a few bytes of text, not real media; captureFrame reads the clip only
        // through frames registered with ShadowMediaMetadataRetriever.
        docs = File(activity.filesDir.parentFile, "app_flutter").apply { mkdirs() }
        File(docs, "photo.png").writeText("png")
        File(docs, "clip.mp4").writeText("mp4")
    }

    private fun preview(method: String, arguments: Any? = null) =
        dart.call("com.obnovel.mongol_video_cut/preview_control", method, arguments)

    /**
     * Read by reflection; null before initialize and after reset.
     */
    private val player get() = ReflectionHelpers.getField<CompositionPlayer?>(manager, "player")

    /**
     * Advances the main looper's clock by ms and runs everything that falls due, which is what
     * moves the player's position and produces its periodic events.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * Arguments of every call the platform side sent to Dart under this method name, in arrival
     * order.
     */
    private fun events(method: String) = dart.events.filter { it.method == method }.map { it.arguments }

    @Test
    fun projectCallsSetTheCompositionAndUpdatesKeepPositionAndPlaying() {
        // initialize without an nleJson key replies INVALID_ARGS, and updateProject with JSON that
        // cannot be parsed replies INIT_FAILED.
        assertEquals("INVALID_ARGS", (preview("initialize", mapOf("other" to 1)) as Reply.Error).code)
        assertEquals("INIT_FAILED", (preview("updateProject", mapOf("nleJson" to "{")) as Reply.Error).code)
        assertEquals(Reply.Success(true), preview("initialize", mapOf("nleJson" to project)))
        val composition = player!!.composition!!
        // The image and the trimmed clip each become an edited media item of the first sequence.
        assertEquals(2, composition.sequences[0].editedMediaItems.size)

        preview("play")
        idleFor(400)
        // After 400 ms of play, updateCompositionOnly swaps in a new composition object but keeps
        // the position at 400 and keeps playing.
        assertEquals(Reply.Success(true), preview("updateCompositionOnly", mapOf("nleJson" to project)))
        assertTrue(player!!.isPlaying)
        assertEquals(400L, player!!.currentPosition)
        assertTrue(player!!.composition !== composition)
        // initialize with the same JSON, unlike updateCompositionOnly, starts again from position
        // 0.
        preview("initialize", mapOf("nleJson" to project))
        assertEquals(0L, player!!.currentPosition)
    }

    @Test
    fun playbackControlsAndEvents() {
        // Controls sent before initialize still reply true and create no player.
        assertEquals(Reply.Success(true), preview("play"))
        assertNull(player)
        preview("initialize", mapOf("nleJson" to project))
        preview("play")
        idleFor(200)
        val positions = events("onPositionUpdate").map { it as Long }
        // Within 200 ms there must be more than five position events, none going backward, and the
        // last one past 100 ms.
        assertTrue(positions.size > 5 && positions.zipWithNext().all { (a, b) -> a <= b } && positions.last() > 100)
        preview("pause")
        assertFalse(player!!.isPlaying)

        // The first seek lands at once; the two sent straight after it are held, and only the
        // last, 700, lands once 60 ms of looper time pass.
        preview("seek", mapOf("positionMs" to 300))
        assertEquals(300L, player!!.currentPosition)
        preview("seek", mapOf("positionMs" to 500))
        preview("seek", mapOf("positionMs" to 700))
        assertEquals(300L, player!!.currentPosition)
        idleFor(60)
        assertEquals(700L, player!!.currentPosition)

        // Speed 0.01 comes out as 0.1, and volumes 3 and -1 come out as 1 and 0.
        preview("setPlaybackSpeed", mapOf("speed" to 0.01))
        assertEquals(0.1f, player!!.playbackParameters.speed)
        preview("setVolume", mapOf("volume" to 3))
        assertEquals(1f, player!!.volume)
        preview("setVolume", mapOf("volume" to -1))
        assertEquals(0f, player!!.volume)

        // From 700 ms, 1300 ms of the 2000 ms project remain, which 2x speed plays in 650 ms, so
        // 700 ms of looper time is enough for exactly one argument-less onPlayerEnded.
        preview("setPlaybackSpeed", mapOf("speed" to 2))
        preview("play")
        idleFor(700)
        assertEquals(listOf(null), events("onPlayerEnded"))
        preview("reset")
        assertNull(player)
    }

    @Test
    fun aMissingInputFileIsAPreviewError() {
        // With the clip gone, initialize still replies true; the failure arrives later as a single
        // onPreviewError event carrying the player's error code name.
        File(docs, "clip.mp4").delete()
        assertEquals(Reply.Success(true), preview("initialize", mapOf("nleJson" to project)))
        assertEquals(listOf("ERROR_CODE_IO_FILE_NOT_FOUND"), events("onPreviewError"))
    }

    /** Sends captureFrame and waits for its reply, which comes from another thread. */
    private fun capture(arguments: Map<String, Any?>): Any? {
        var reply: Reply? = null
        dart.send("com.obnovel.mongol_video_cut/preview_control", "captureFrame", arguments) { reply = it }
        // Up to 200 rounds of idling the main looper and sleeping 10 ms, about 2 s of real time,
        // waiting for the reply.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            reply?.let { return (it as Reply.Success).value }
            Thread.sleep(10)
        }
        throw AssertionError("no reply to captureFrame")
    }

    @Test
    fun captureFrameFallsBackToTheItemAtTheTime() {
        // With no project loaded and none given, the reply is null.
        assertNull(capture(mapOf("timeMs" to 0)))
        // 500 ms falls inside the image item, so the reply is the image's own path rather than a
        // rendered frame.
        assertEquals(File(docs, "photo.png").absolutePath, capture(mapOf("timeMs" to 500, "nleJson" to project)))
        val clip = File(docs, "clip.mp4").absolutePath
        // 1250 ms is 250 ms into the clip item that starts at 1000; adding trimStart 2000 gives
        // 2250 ms into the file, so the frame sits at 2 250 000 µs.
        ShadowMediaMetadataRetriever.addFrame(clip, 2_250_000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        preview("initialize", mapOf("nleJson" to project))
        val frame = capture(mapOf("timeMs" to 1250)) as String
        // The reply is the path of a non-empty .jpg.
        assertTrue(frame.endsWith(".jpg") && File(frame).length() > 0)
        // With the clip file deleted, the same capture replies null.
        File(clip).delete()
        assertNull(capture(mapOf("timeMs" to 1250)))
    }

    @Test
    fun thePlayerViewAttachesItsSurfaceAndDetachPauses() {
        preview("initialize", mapOf("nleJson" to project))
        // Creating the preview_player view attaches its first child, a SurfaceView, to the player;
        // disposing it detaches the surface and clears playWhenReady.
        val view = dart.createView("com.mongol.video.cut/preview_player")
        val surface = (view.view as FrameLayout).getChildAt(0) as SurfaceView
        assertSame(surface, player!!.videoSurfaceView)
        preview("play")
        view.dispose()
        assertNull(player!!.videoSurfaceView)
        assertFalse(player!!.playWhenReady)
    }
}
