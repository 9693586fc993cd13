/*
 * Drives the export method channel the way Dart would, through a Robolectric-built MainActivity,
 * and checks the replies, the onProgress events, the output file and the preview manager's
 * isSuspendedForExport flag. setUp clears both managers' static instance fields, writes a real PNG
 * and an empty clip.mp4 into the app_flutter documents folder, and sets the output to
 * exports/out.mp4 in the cache folder. Each test registers encoders through HostExample or
 * codecs() before it calls the channel. The main looper is paused, so export work runs only while
 * idle() advances its clock; export() does this until startExport is answered.
 */
package com.obnovel.mongol_video_cut

import android.graphics.Bitmap
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/** The export channel's calls, from MainActivity as it registers its channels. */
@RunWith(RobolectricTestRunner::class)
class AndroidNleExportManagerTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    private lateinit var out: File

    @Before
    fun setUp() {
        // Both managers keep a static instance field, which outlives a single test; nulling it
        // before the activity is built means get() in this test does not hand back an object tied
        // to an earlier test's activity.
        ReflectionHelpers.setStaticField(AndroidNlePreviewManager::class.java, "instance", null)
        ReflectionHelpers.setStaticField(AndroidNleExportManager::class.java, "instance", null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The project JSON names its files as {docs}/..., and these files are written into
        // app_flutter beside filesDir for that placeholder to find.
        val docs = File(activity.filesDir.parentFile, "app_flutter").apply { mkdirs() }
        File(docs, "photo.png").outputStream().use {
            // A real 32x18 PNG, so the image item can be decoded as a bitmap.
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The clip only has to exist: the successful export runs with this empty file, while
        // missingInputFailsAfterOneAttempt shows that a path with no file fails.
        File(docs, "clip.mp4").writeBytes(ByteArray(0))
        out = File(activity.cacheDir, "exports/out.mp4")
        dart = DartSide(activity)
    }

    /**
     * One main track (type 0): a 1000 ms image at 0, then a 2000 ms clip at 1000 trimmed to its
     * first 2000 ms; clip lets a test name a file that does not exist.
     */
    private fun project(clip: String = "clip.mp4") = """{"tracks": [{"id": "main", "type": 0, "items": [
        {"filePath": "{docs}/photo.png", "isImage": true, "startTime": 0, "duration": 1000},
        {"filePath": "{docs}/$clip", "isImage": false, "startTime": 1000, "duration": 2000,
         "trimStart": 0, "trimDuration": 2000}]}]}"""

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task that falls
     * due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** Starts an export and runs the main looper's clock until it is answered (10 s at most). */
    private fun export(resolution: String, fps: Int, json: String = project()): Reply? {
        var reply: Reply? = null
        dart.send(EXPORT, "startExport", mapOf("nleJson" to json, "outputPath" to out.path,
            "resolution" to resolution, "targetFps" to fps, "targetBitrate" to 8_000_000)) { reply = it }
        // Up to 100 steps of 100 ms, so at most 10 s of looper time; once the reply is set, the
        // remaining steps do nothing.
        repeat(100) { if (reply == null) idle(100) }
        return reply
    }

    private fun progress() = dart.events.filter { it.method == "onProgress" }.map { it.arguments as Double }

    /**
     * Reads the preview manager's private isSuspendedForExport flag by reflection; it is expected
     * to be true only while an export runs.
     */
    private fun suspended() =
        ReflectionHelpers.getField<Boolean>(AndroidNlePreviewManager.get(activity), "isSuspendedForExport")

    /**
     * An AVC mime gets an encoder with High profile, level 4.2 and flexible YUV420 input; any
     * other mime is registered under the AAC encoder name with AAC LC and no colour formats.
     */
    private fun codecs(vararg mimes: String) {
        val yuv = intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)
        for (mime in mimes) when (mime) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> HostExample.addEncoder("c2.android.avc.encoder", mime,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel42, yuv)
            else -> HostExample.addEncoder("c2.android.aac.encoder", mime, CodecProfileLevel.AACObjectLC, 0, intArrayOf())
        }
    }

    @Test
    fun startExportReportsProgressThenAnswersWithTheWrittenFile() {
        HostExample.addDeviceCodecs()
        var reply: Reply? = null
        dart.send(EXPORT, "startExport", mapOf("nleJson" to project(), "outputPath" to out.path,
            "resolution" to "1080P", "targetFps" to 30, "targetBitrate" to 8_000_000)) { reply = it }
        // After 300 ms of looper time the export is still running: there is no reply yet, but the
        // preview is already suspended.
        idle(300)
        assertNull(reply)
        assertTrue(suspended())
        repeat(30) { if (reply == null) idle(100) }

        assertEquals(Reply.Success(out.path), reply)
        val text = out.readText()
        assertTrue(text, "video mime: video/avc" in text && "video encoder: c2.android.avc.encoder" in text)
        val p = progress()
        // p == p.sorted() requires values that never decrease, and last > first requires that they
        // actually rise.
        assertTrue("$p", p.size >= 5 && p == p.sorted() && p.last() > p.first())
        assertFalse(suspended())
    }

    @Test
    fun startExportWithoutProjectOrOutputIsInvalid() {
        // Each map leaves out one of nleJson and outputPath; both are answered with INVALID_ARGS
        // by the time call returns, and the preview is never suspended.
        for (args in listOf(mapOf("outputPath" to out.path), mapOf("nleJson" to project()))) {
            val reply = dart.call(EXPORT, "startExport", args)
            assertEquals("INVALID_ARGS", (reply as Reply.Error).code)
        }
        assertFalse(suspended())
    }

    @Test
    fun missingInputFailsAfterOneAttempt() {
        HostExample.addDeviceCodecs()
        val reply = export("1080P", 30, project(clip = "gone.mp4"))
        // The error message names the missing file, no progress event is sent, and the preview
        // suspension is lifted again.
        assertEquals("EXPORT_FAILED", (reply as Reply.Error).code)
        assertTrue(reply.message!!.contains("gone.mp4"))
        assertEquals(emptyList<Double>(), progress())
        assertFalse(suspended())
    }

    @Test
    fun withNoVideoEncoderEveryAttemptOfThePlanFails() {
        // Only an AAC encoder is registered, so no video encoder exists for any attempt.
        codecs(MediaFormat.MIMETYPE_AUDIO_AAC)
        val reply = export("4K", 60)
        assertEquals("EXPORT_FAILED", (reply as Reply.Error).code)
        // Exactly three progress events, each 0.0, precede the failure, and no output file is left
        // behind.
        assertEquals(listOf(0.0, 0.0, 0.0), progress())
        assertFalse(out.exists())
        assertFalse(suspended())
    }

    @Test
    fun withOnlyH264A4K60RequestExportsAsH264() {
        // With H.264 and AAC available, the 4K 60 fps request still succeeds and is written as
        // video/avc.
        codecs(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)
        assertEquals(Reply.Success(out.path), export("4K", 60))
        val text = out.readText()
        assertTrue(text, "video mime: video/avc" in text && "video encoder: c2.android.avc.encoder" in text)
        // Its first three progress values are 0.0, the same count the failing test above reports
        // before it gives up.
        assertEquals(listOf(0.0, 0.0, 0.0), progress().take(3))
    }

    @Test
    fun cancelExportStopsItAndAnswersItsStart() {
        HostExample.addDeviceCodecs()
        var reply: Reply? = null
        // No targetBitrate is sent here, so startExport must cope without one.
        dart.send(EXPORT, "startExport", mapOf("nleJson" to project(), "outputPath" to out.path,
            "resolution" to "720P", "targetFps" to 30)) { reply = it }
        idle(400)
        assertTrue(suspended())
        // cancelExport is answered true at once; by then suspension is lifted and the pending
        // startExport reply is already EXPORT_CANCELLED.
        assertEquals(Reply.Success(true), dart.call(EXPORT, "cancelExport"))
        assertFalse(suspended())
        val events = progress().size
        assertEquals("EXPORT_CANCELLED", (reply as Reply.Error).code)
        // Three more seconds of looper time add no progress event and create no output, so the
        // cancelled work does not go on.
        idle(3000)
        assertEquals(events, progress().size)
        assertFalse(out.exists())
    }

    @Test
    fun exportCapabilitiesFollowTheDeviceEncoders() {
        // The map has the eight keys, in the fixed order held in keys; supported() also checks
        // that order on every read.
        fun caps() = (dart.call(EXPORT, "getExportCapabilities") as Reply.Success).value as Map<*, *>
        val keys = listOf("4K_30", "4K_60", "2K_30", "2K_60", "1080P_30", "1080P_60", "720P_30", "720P_60")
        fun supported() = caps().also { assertEquals(keys, it.keys.toList()) }.filterValues { it == true }.keys

        // With no encoder registered, only 1080P_30 and 720P_30 are reported true.
        assertEquals(setOf("1080P_30", "720P_30"), supported())
        // The framework keeps the codec list once read; reset() clears it with the codecs.
        ShadowMediaCodecList.reset()
        codecs(MediaFormat.MIMETYPE_VIDEO_AVC)
        // An H.264 encoder alone adds 60 fps for 1080P and 720P, but not 2K or 4K.
        assertEquals(setOf("1080P_30", "1080P_60", "720P_30", "720P_60"), supported())
        ShadowMediaCodecList.reset()
        HostExample.addDeviceCodecs()
        // The device codec set from HostExample makes all eight combinations supported.
        assertEquals(keys.toSet(), supported())
    }

    private companion object {
        /**
         * The method channel name, which has to match the one MainActivity registers.
         */
        const val EXPORT = "com.obnovel.mongol_video_cut/android_nle_export"
    }
}
