package com.obnovel.mongol_video_cut

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.ViewGroup
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Flutter's Dart side as one short example, run by `mvn -q test -Dtest=HostExample -Dcalls=FILE`.
 * The calls file has one command a line (blank lines and lines that begin with # are skipped):
 * - `CHANNEL METHOD [JSON]` sends a call (an object becomes a Map; a string "@NAME" in it stands
 *   for the text of the file NAME beside the calls file) and prints its reply when it comes;
 * - `wait MS` runs the main looper for MS ms of its clock;
 * - `view create`, `view dispose`: the preview player platform view;
 * - `start CLASS` starts an activity of the app (e.g. wxapi.WXEntryActivity) and tells whether it finished.
 * Events from Kotlin are printed as `-> CHANNEL METHOD ARGS`, a run of the same one folded into one line.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private var run: Pair<String, String>? = null
    private var runCount = 0
    private var runLast: Any? = null

    @Test
    fun run() {
        addDeviceCodecs()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        writeMedia(activity)
        val dart = DartSide(activity).apply { onEvent = { event(it) } }
        val calls = File(System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE"))
        var view: PlatformView? = null
        for (line in calls.readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), limit = 3)
            when {
                words[0] == "wait" -> waitFor(words[1].toLong())
                line == "view create" -> {
                    view = dart.createView(PREVIEW_VIEW)
                    activity.addContentView(view.view, ViewGroup.LayoutParams(-1, -1))
                    say("view created")
                }
                line == "view dispose" -> {
                    view?.let { (it.view.parent as? ViewGroup)?.removeView(it.view); it.dispose() }
                    view = null
                    say("view disposed")
                }
                words[0] == "start" -> {
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName("${activity.packageName}.${words[1]}") as Class<Activity>
                    val started = Robolectric.buildActivity(type).setup().get()
                    say("${words[1]} ${if (started.isFinishing) "finished" else "did not finish"}")
                }
                else -> {
                    val args = words.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue(), calls.absoluteFile.parentFile) }
                    dart.send(words[0], words[1], args) { say("<- ${words[1]} $it") }
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        say(null)
    }

    /** Runs the main looper in 10 ms steps, letting other threads run a moment each step. */
    private fun waitFor(ms: Long) {
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(3)
        }
    }

    @Synchronized
    private fun event(e: DartEvent) {
        if (run != e.channel to e.method) say(null)
        run = e.channel to e.method
        runCount++
        runLast = e.arguments
    }

    /** Prints [line], after the run of events that it ends; null only ends the run. */
    @Synchronized
    private fun say(line: String?) {
        run?.let { (channel, method) ->
            println("-> $channel $method " + if (runCount == 1) "$runLast" else "x$runCount (last $runLast)")
        }
        run = null
        runCount = 0
        line?.let(::println)
    }

    private fun fromJson(value: Any?, dir: File): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it), dir) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it), dir) }
        JSONObject.NULL -> null
        is String -> if (value.startsWith("@")) File(dir, value.drop(1)).readText() else value
        else -> value
    }

    /** The media that the example refers to as {docs}/photo.png and {docs}/clip.mp4. */
    private fun writeMedia(activity: Activity) {
        val docs = File(activity.filesDir.parentFile, "app_flutter").apply { mkdirs() }
        File(docs, "photo.png").outputStream().use {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The device's decoder for clip.mp4: 10 s of green, a frame at every whole millisecond.
        val clip = File(docs, "clip.mp4").apply { writeBytes(ByteArray(0)) }
        val frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        for (ms in 0 until 10_000L) ShadowMediaMetadataRetriever.addFrame(clip.absolutePath, ms * 1000, frame)
    }

    companion object {
        private const val PREVIEW_VIEW = "com.mongol.video.cut/preview_player"

        /**
         * The device's encoders, their sizes and frame rates worked out by the framework from their
         * profile levels: H.264 at level 4.2 (1080p60, not 4K), H.265 at level 5.1 (4K60), and AAC.
         */
        fun addDeviceCodecs() {
            val yuv = intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)
            addEncoder("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel42, yuv)
            addEncoder("c2.android.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC,
                CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51, yuv)
            addEncoder("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC,
                CodecProfileLevel.AACObjectLC, 0, intArrayOf())
        }

        internal fun addEncoder(name: String, mime: String, profile: Int, level: Int, colorFormats: IntArray) {
            val profileLevel = CodecProfileLevel().also { it.profile = profile; it.level = level }
            val capabilities = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .setIsEncoder(true)
                .setProfileLevels(arrayOf(profileLevel))
                .setColorFormats(colorFormats)
                .build()
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                    .setCapabilities(capabilities).build()
            )
        }
    }
}
