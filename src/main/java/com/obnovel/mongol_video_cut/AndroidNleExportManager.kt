/*
 * Runs video exports requested from Dart over a Flutter method channel: a project JSON is parsed,
 * built into a Media3 composition and handed to a Transformer, with a list of codec setups tried
 * in turn until one finishes. handle dispatches startExport, cancelExport and
 * getExportCapabilities. startExport builds an attempt plan, and each attempt's listener either
 * answers the Dart call or schedules the next attempt on the main looper after a codec error. The
 * current transformer, the cancel flag and activeExport are shared by all of these; activeExport's
 * one-element finished array makes sure each startExport call gets a single reply. While a
 * transformer is set, a main-looper timer polls its progress and sends onProgress to Dart.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import androidx.media3.common.util.Clock
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

/**
 * A single instance is shared across the process through get, and it keeps only the application
 * context, so no activity is held.
 */
class AndroidNleExportManager private constructor(private val context: Context) {

    /**
     * Set by register and used to push onProgress events back to Dart; events are dropped while it
     * is null.
     */
    private var channel: MethodChannel? = null
    /**
     * The transformer of the attempt now running, or null between attempts and after an export
     * ends; the progress timer stops polling once it is null.
     */
    private var transformer: Transformer? = null
    /**
     * Volatile so every thread sees a cancelExport at once; startExport resets it to false only
     * after the previous export has been torn down.
     */
    @Volatile private var isExportCancelled: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so stopProgressTimer can remove exactly the runnable that startProgressTimer posted.
     */
    private var progressTimerRunnable: Runnable? = null
    /** The running export's finished flag and its startExport reply, answered if it is cancelled. */
    private var activeExport: Pair<BooleanArray, MethodChannel.Result>? = null

    /**
     * One row of the fallback plan; equality for de-duplication is done by addUnique on resolution
     * (ignoring case), fps, decoder preference and forced MIME type, so label is never compared.
     */
    private data class ExportAttemptSpec(
        val resolution: String?,
        val fps: Int,
        /** When true, video is decoded with a software decoder for this attempt. */
        val preferSoftwareVideoDecoder: Boolean,
        /** Optional video MIME type that overrides the automatic selection. */
        val forcedMimeType: String? = null,
        val label: String
    )

    /**
     * Reused on each poll; getProgress writes the latest percentage into it.
     */
    private val progressHolder = ProgressHolder()

    companion object {
        @Volatile
        private var instance: AndroidNleExportManager? = null

        /**
         * Double-checked locking: the unsynchronized read is the fast path, and the second check
         * inside the lock stops two threads from both creating an instance.
         */
        fun get(context: Context): AndroidNleExportManager {
            return instance ?: synchronized(this) {
                instance ?: AndroidNleExportManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    fun register(messenger: BinaryMessenger) {
        // Each call replaces the channel, and only the newest one receives progress events.
        channel = MethodChannel(messenger, "com.obnovel.mongol_video_cut/android_nle_export")
        channel!!.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            handle(call, result)
        }
    }

    /**
     * Builds the ordered list of export setups, from the requested one down to the most
     * conservative. Example: "4k" at 60 fps gives 4K@60 HW, 4K@30 HW, 4K@30 with software
     * decoding, then 1080P@30 H.264 with software decoding. A null resolution at 30 fps gives only
     * two entries: null@30 HW and the 1080P H.264 fallback.
     */
    private fun buildExportAttemptPlan(
        requestedResolution: String?,
        requestedFps: Int
    ): List<ExportAttemptSpec> {
        // Used only for labels and the 2K/4K and 720P checks; the spec itself keeps the caller's
        // original string, which may be null.
        val normalizedRes = requestedResolution?.uppercase(Locale.ROOT) ?: "1080P"
        // Any rate above 30 becomes 60, and everything else, including 0 or 24, becomes 30.
        val targetFps = if (requestedFps > 30) 60 else 30
        val attempts = mutableListOf<ExportAttemptSpec>()

        // Skips a spec that matches an earlier one, so a request such as 1080P at 30 fps does not
        // run the same setup twice.
        fun addUnique(spec: ExportAttemptSpec) {
            val exists = attempts.any {
                // Kotlin's nullable equals treats two nulls as equal, so null resolutions are
                // de-duplicated too.
                it.resolution.equals(spec.resolution, ignoreCase = true) &&
                        it.fps == spec.fps &&
                        it.preferSoftwareVideoDecoder == spec.preferSoftwareVideoDecoder &&
                        it.forcedMimeType == spec.forcedMimeType
            }
            if (!exists) attempts += spec
        }

        // Attempt 1: Requested target configuration (hardware)
        addUnique(
            ExportAttemptSpec(
                resolution = requestedResolution,
                fps = targetFps,
                preferSoftwareVideoDecoder = false,
                label = "$normalizedRes@${targetFps}fps (HW)"
            )
        )
        // Fallback to 30fps hardware if 60fps failed
        if (targetFps > 30) {
            addUnique(
                ExportAttemptSpec(
                    resolution = requestedResolution,
                    fps = 30,
                    preferSoftwareVideoDecoder = false,
                    label = "$normalizedRes@30fps (HW)"
                )
            )
        }
        // For 2K/4K, retry at 30fps with a software video decoder
        if (normalizedRes == "4K" || normalizedRes == "2K") {
            addUnique(
                ExportAttemptSpec(
                    resolution = requestedResolution,
                    fps = 30,
                    preferSoftwareVideoDecoder = true,
                    label = "$normalizedRes@30fps (SW-Decode + HW-Encode)"
                )
            )
        }
        // Final fallback: 30fps H.264, at 1080P unless 720P was requested
        val fallbackRes = when (normalizedRes) {
            "720P", "720" -> requestedResolution
            else -> "1080P"
        }
        // Software decoding with H.264 forced makes this the last entry; a 720P request keeps its
        // own string here, and anything else drops to 1080P.
        addUnique(
            ExportAttemptSpec(
                resolution = fallbackRes,
                fps = 30,
                preferSoftwareVideoDecoder = true,
                forcedMimeType = "video/avc",
                label = "SafeFallback 1080P@30fps (H.264)"
            )
        )
        return attempts
    }

    /**
     * Decides whether a failed attempt may move on to the next spec. Only decoder, encoder and
     * frame-processing failures qualify, or any error caused by a MediaCodec.CodecException; other
     * failures, such as ones from reading input or writing output, end the export.
     */
    private fun isRetryableCodecException(e: ExportException): Boolean {
        val code = e.errorCode
        val retryableCodes = setOf(
            ExportException.ERROR_CODE_DECODER_INIT_FAILED,
            ExportException.ERROR_CODE_DECODING_FAILED,
            ExportException.ERROR_CODE_ENCODER_INIT_FAILED,
            ExportException.ERROR_CODE_ENCODING_FAILED,
            ExportException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED
        )
        return code in retryableCodes || e.cause is MediaCodec.CodecException
    }

    /**
     * Runs on the thread that delivers channel calls. Each branch must answer result once, and
     * startExport may answer long after it returns, from a listener or posted task.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startExport" -> {
                val nleJson = call.argument<String>("nleJson")
                val outputPath = call.argument<String>("outputPath")
                if (nleJson == null || outputPath == null) {
                    result.error("INVALID_ARGS", "nleJson or outputPath missing", null)
                    return
                }

                val requestedResolution = call.argument<String>("resolution")
                val requestedFps = call.argument<Int>("targetFps") ?: 30
                // Read as Number so the value works whether the codec delivers it as Integer or
                // Long.
                val requestedBitrate = call.argument<Number>("targetBitrate")?.toInt()

                // Any previous transformer and its progress polling are stopped, and its reply is
                // answered as cancelled, before the flag is reset and a new export begins.
                cancelActiveExport()
                isExportCancelled = false
                // The preview is paused for the export; every path that ends the export below
                // resumes it.
                AndroidNlePreviewManager.get(context).suspendForExport()

                try {
                    // A parse failure is caught by the outer catch and answered
                    // EXPORT_START_FAILED without any attempt being run.
                    val project = AndroidNleProjectParser.parse(context, nleJson)
                    
                    val attempts = buildExportAttemptPlan(requestedResolution, requestedFps)
                    // A one-element array lets the nested function, the listener and
                    // cancelActiveExport share one mutable flag. Each startExport gets a fresh
                    // array, so callbacks from an older export check only their own flag.
                    val finished = BooleanArray(1) { false }
                    activeExport = Pair(finished, result)

                    // Runs attempt index, and on a retryable failure re-enters itself through
                    // mainHandler with index + 1. The early return stops a delayed retry that
                    // fires after a cancel or a finished export.
                    fun runAttempt(index: Int) {
                        if (isExportCancelled || finished[0]) return
                        val attempt = attempts[index]

                        try {
                            val compositionResult = AndroidNleMedia3Composer.buildCompositionResult(
                                context,
                                project,
                                attempt.resolution,
                                attempt.fps
                            )
                            val composition = compositionResult.composition
                            
                            // Ensure output directory exists and remove stale file
                            val outputFile = File(outputPath)
                            // Creates missing parent directories; the result is ignored, so a
                            // failure only shows up later when the transformer writes.
                            outputFile.parentFile?.mkdirs()
                            // The file is cleared before every attempt, so a partial file left by
                            // an earlier failed attempt is not kept.
                            if (outputFile.exists()) outputFile.delete()

                            val decoderFactory = ResilientDecoderFactory(
                                context,
                                attempt.preferSoftwareVideoDecoder
                            )
                            // The requested bitrate is passed only when this attempt keeps the
                            // requested resolution. A 4K request falling back to 1080P gets null,
                            // and so does a null request, since null never equals "1080P".
                            val encoderFactory = ResilientVideoEncoderFactory(
                                context,
                                attempt.fps,
                                if (
                                    attempt.resolution.equals(requestedResolution, ignoreCase = true)
                                ) requestedBitrate else null
                            )

                            val assetLoaderFactory = DefaultAssetLoaderFactory(
                                context,
                                decoderFactory,
                                Clock.DEFAULT,
                                null,
                                SafeMedia3BitmapLoader(context)
                            )

                            val dims = AndroidNleMedia3Composer.computeTargetDimensions(
                                context, project, attempt.resolution
                            )
                            // A forced type from the plan wins; otherwise the encoder probe picks
                            // a type for this attempt's exact dimensions and rate.
                            val selectedVideoMime = attempt.forcedMimeType
                                ?: selectVideoMimeType(dims.first, dims.second, attempt.fps)

                            android.util.Log.i(
                                "AndroidNleExport",
                                "Starting export attempt #${index + 1}/${attempts.size} " +
                                        "[${attempt.label}]: mime=$selectedVideoMime, size=${dims.first}x${dims.second} " +
                                        "@ ${attempt.fps}fps, swDecode=${attempt.preferSoftwareVideoDecoder}, " +
                                        "hasAudio=${compositionResult.hasAudio}"
                            )

                            // This switches Media3's effect debug tracing on for the whole
                            // process, on every attempt.
                            androidx.media3.effect.DebugTraceUtil.enableTracing = true
                            // Passed to setMaxDelayBetweenMuxerSamplesMs.
                            val muxerMaxDelayMs = 300_000L
                            val builder = Transformer.Builder(context)
                                .setAssetLoaderFactory(assetLoaderFactory)
                                .setEncoderFactory(encoderFactory)
                                .setVideoMimeType(selectedVideoMime)
                                .setMaxDelayBetweenMuxerSamplesMs(muxerMaxDelayMs)

                            // The audio MIME type is set only when the composition has audio.
                            if (compositionResult.hasAudio) {
                                builder.setAudioMimeType("audio/mp4a-latm")
                            }
                            
                            builder.addListener(object : Transformer.Listener {
                                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                                    // The finished check keeps a completion that arrives after a
                                    // cancel from replying a second time, since a result can be
                                    // answered only once.
                                    if (finished[0]) return
                                    finished[0] = true
                                    
                                    stopProgressTimer()
                                    transformer = null
                                    
                                    // Post completion to main thread to resume preview and notify Flutter
                                    mainHandler.post {
                                        AndroidNlePreviewManager.get(context).resumeAfterExport()
                                        result.success(outputPath)
                                    }
                                }

                                override fun onError(
                                    composition: Composition,
                                    exportResult: ExportResult,
                                    exportException: ExportException
                                ) {
                                    // The timer and transformer are cleared before the cancel
                                    // check, so even a failure that follows a cancel leaves no
                                    // polling behind.
                                    stopProgressTimer()
                                    transformer = null

                                    if (isExportCancelled || finished[0]) {
                                        return
                                    }

                                    // A retry needs both a remaining spec and a codec-type error.
                                    // With four specs, a failure at index 3 fails the check and
                                    // ends the export.
                                    if (index + 1 < attempts.size && isRetryableCodecException(exportException)) {
                                        val next = attempts[index + 1]
                                        android.util.Log.w(
                                            "AndroidNleExport",
                                            "Attempt #${index + 1} [${attempt.label}] hit codec error " +
                                                    "(${exportException.errorCodeName}: ${exportException.message}). " +
                                                    "Auto-falling back to attempt #${index + 2} [${next.label}]..."
                                        )
                                        // Reset progress on UI
                                        channel?.invokeMethod("onProgress", 0.0)
                                        // Start the next attempt after a short delay
                                        mainHandler.postDelayed({ runAttempt(index + 1) }, 180)
                                        return
                                    }

                                    // Set before the posted reply, so no later callback for this
                                    // export can answer again.
                                    finished[0] = true
                                    val stack = android.util.Log.getStackTraceString(exportException)
                                    android.util.Log.e("AndroidNleExport", "Export failed after ${index + 1} attempt(s): $stack", exportException)

                                    mainHandler.post {
                                        AndroidNlePreviewManager.get(context).resumeAfterExport()
                                        // The stack trace goes in both the message and the details
                                        // argument.
                                        result.error("EXPORT_FAILED", "${exportException.message ?: "Unknown Media3 Transformer error"}\n$stack", stack)
                                    }
                                }
                            })

                            val newTransformer = builder.build()
                            transformer = newTransformer

                            // Started before start so the first poll finds this transformer
                            // already stored in the field.
                            startProgressTimer()
                            newTransformer.start(composition, outputPath)

                        } catch (e: Exception) {
                            stopProgressTimer()
                            transformer = null
                            
                            if (!isExportCancelled && index + 1 < attempts.size) {
                                android.util.Log.w("AndroidNleExport", "Attempt #${index + 1} failed to start (${e.message}), retrying next profile...")
                                mainHandler.postDelayed({ runAttempt(index + 1) }, 180)
                            } else {
                                // After a cancel, cancelActiveExport has already set finished and
                                // replied EXPORT_CANCELLED, so this guard keeps a second reply
                                // from being sent.
                                if (!finished[0]) {
                                    finished[0] = true
                                    AndroidNlePreviewManager.get(context).resumeAfterExport()
                                    val stack = android.util.Log.getStackTraceString(e)
                                    android.util.Log.e("AndroidNleExport", "Failed to start export: $stack", e)
                                    result.error("EXPORT_START_FAILED", "${e.javaClass.simpleName}: ${e.message ?: "No error message"}\n$stack", null)
                                }
                            }
                        }
                    }

                    // Only the first attempt runs on this call; later ones run from posted tasks,
                    // so handle returns before the export ends.
                    runAttempt(0)
                } catch (e: Exception) {
                    stopProgressTimer()
                    transformer = null
                    AndroidNlePreviewManager.get(context).resumeAfterExport()
                    val stack = android.util.Log.getStackTraceString(e)
                    android.util.Log.e("AndroidNleExport", "Failed to start export: $stack", e)
                    result.error("EXPORT_START_FAILED", "${e.javaClass.simpleName}: ${e.message ?: "No error message"}\n$stack", null)
                }
            }

            "cancelExport" -> {
                // The flag is set before cancelling, so listener callbacks and already-queued
                // retries see it and return; the pending startExport is answered EXPORT_CANCELLED.
                isExportCancelled = true
                // This also answers the pending startExport reply, so the Dart side gets both
                // EXPORT_CANCELLED for the export and true for this call.
                cancelActiveExport()
                AndroidNlePreviewManager.get(context).resumeAfterExport()
                result.success(true)
            }

            "getExportCapabilities" -> {
                try {
                    // Keys take the form label_fps, such as "4K_30" or "1080P_60", giving eight
                    // entries in all.
                    val resolutions = listOf(
                        Triple("4K", 3840, 2160),
                        Triple("2K", 2560, 1440),
                        Triple("1080P", 1920, 1080),
                        Triple("720P", 1280, 720)
                    )
                    val fpsOptions = listOf(30, 60)
                    val capabilities = mutableMapOf<String, Boolean>()

                    for ((label, width, height) in resolutions) {
                        for (fps in fpsOptions) {
                            val key = "${label}_${fps}"
                            capabilities[key] = isSpecSupported(width, height, fps)
                        }
                    }
                    result.success(capabilities)
                } catch (e: Exception) {
                    android.util.Log.w("AndroidNleExport", "Failed to query export capabilities: ${e.message}")
                    // A probe failure is reported as an empty map through success rather than as a
                    // channel error.
                    result.success(emptyMap<String, Boolean>())
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Any earlier timer is removed first, so only one poll loop runs. The loop posts itself again
     * every 100 ms and ends when it finds transformer null or when stopProgressTimer removes it.
     */
    private fun startProgressTimer() {
        stopProgressTimer()
        progressTimerRunnable = object : Runnable {
            override fun run() {
                val t = transformer ?: return
                val state = t.getProgress(progressHolder)
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    // The holder holds a percentage, so 50 becomes 0.5 for Dart.
                    val progress = progressHolder.progress / 100.0
                    channel?.invokeMethod("onProgress", progress)
                }
                mainHandler.postDelayed(this, 100) // Poll every 100ms
            }
        }
        mainHandler.post(progressTimerRunnable!!)
    }

    private fun stopProgressTimer() {
        progressTimerRunnable?.let { mainHandler.removeCallbacks(it) }
        progressTimerRunnable = null
    }

    /**
     * Stops polling, cancels any running transformer and answers the pending startExport with
     * EXPORT_CANCELLED if it has not finished yet. finished is set before the reply, so listeners
     * that fire afterwards return early.
     */
    private fun cancelActiveExport() {
        stopProgressTimer()
        transformer?.cancel()
        transformer = null
        activeExport?.let { (finished, reply) ->
            if (!finished[0]) {
                finished[0] = true
                reply.error("EXPORT_CANCELLED", "Export cancelled", null)
            }
        }
        activeExport = null
    }

    /**
     * Reports whether a size and rate can be encoded. Example: 1920x1080@30 returns true at once.
     * 1920x1080@60 and 3840x2160@30 go to the encoder probe, and any exception during the probe
     * reports false.
     */
    private fun isSpecSupported(width: Int, height: Int, fps: Int): Boolean {
        // Up to 1080P at 30fps is always reported as supported.
        if (maxOf(width, height) <= 1920 && fps <= 30) return true

        try {
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            val mimeTypes = listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)

            for (info in codecList.codecInfos) {
                if (!info.isEncoder) continue

                for (mime in mimeTypes) {
                    // A codec that throws for this type, or has no video capabilities for it, is
                    // skipped.
                    val caps = try { info.getCapabilitiesForType(mime) } catch (e: Exception) { null } ?: continue
                    val videoCaps = caps.videoCapabilities ?: continue

                    // Check if encoder can encode size at fps, in both landscape and portrait orientation
                    val landscapeOk = try { videoCaps.areSizeAndRateSupported(width, height, fps.toDouble()) } catch (e: Exception) { false }
                    val portraitOk = try { videoCaps.areSizeAndRateSupported(height, width, fps.toDouble()) } catch (e: Exception) { false }
                    
                    // Either orientation is enough, since exports may be portrait.
                    if (landscapeOk || portraitOk) return true
                    
                    // Above 30fps, size-only support is not enough.
                    if (fps > 30) {
                        // A 60 fps spec passes only when some AVC or HEVC encoder supports both
                        // size and rate.
                        continue // try the next MIME type
                    }
                    
                    // At 30 fps or less, an encoder that supports the size alone is taken as
                    // supported, even if the size and rate check failed.
                    val sizeLandscapeOk = try { videoCaps.isSizeSupported(width, height) } catch (e: Exception) { false }
                    val sizePortraitOk = try { videoCaps.isSizeSupported(height, width) } catch (e: Exception) { false }
                    
                    if (sizeLandscapeOk || sizePortraitOk) return true
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("AndroidNleExport", "Error querying encoder capabilities for ${width}x${height}@${fps}fps: ${e.message}")
        }
        return false
    }

    /**
     * Picks the encoder MIME type in this order: HEVC for 4K or above 30 fps when any encoder
     * fits, then AVC with the rate, HEVC with the rate, AVC by size only and HEVC by size only.
     * AVC is returned if nothing matches or probing throws. Example: 1920x1080@30 skips the HEVC
     * branch and returns AVC as soon as an AVC encoder supports that size and rate.
     */
    private fun selectVideoMimeType(width: Int, height: Int, targetFps: Int = 30): String {
        try {
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            // Either side is enough, so 3840x2160 and a portrait 2160x3840 both count.
            val is4k = maxOf(width, height) >= 3840 || minOf(width, height) >= 2160
            val isHighFps = targetFps > 30
            
            // Prefer HEVC for 4K or above 30fps when an encoder supports it.
            if (is4k || isHighFps) {
                // In this branch HEVC wins even when only its size is supported, before AVC is
                // checked at all.
                if (supports(codecList, width, height, targetFps, MediaFormat.MIMETYPE_VIDEO_HEVC, true) ||
                    supports(codecList, width, height, targetFps, MediaFormat.MIMETYPE_VIDEO_HEVC, false)) {
                    android.util.Log.i(
                        "AndroidNleExport",
                        "Selected HEVC (H265) for high-spec export: ${width}x$height @ ${targetFps}fps " +
                                "(is4k=$is4k, isHighFps=$isHighFps)"
                    )
                    return MediaFormat.MIMETYPE_VIDEO_HEVC
                }
            }
            
            // Otherwise prefer H.264, then HEVC, with size and frame rate checks first.
            if (supports(codecList, width, height, targetFps, MediaFormat.MIMETYPE_VIDEO_AVC, true)) {
                return MediaFormat.MIMETYPE_VIDEO_AVC
            }
            
            if (supports(codecList, width, height, targetFps, MediaFormat.MIMETYPE_VIDEO_HEVC, true)) {
                return MediaFormat.MIMETYPE_VIDEO_HEVC
            }

            // Then accept encoders that only support the size
            if (supports(codecList, width, height, targetFps, MediaFormat.MIMETYPE_VIDEO_AVC, false)) {
                return MediaFormat.MIMETYPE_VIDEO_AVC
            }

            if (supports(codecList, width, height, targetFps, MediaFormat.MIMETYPE_VIDEO_HEVC, false)) {
                return MediaFormat.MIMETYPE_VIDEO_HEVC
            }
        } catch (e: Exception) {
            android.util.Log.w("AndroidNleExport", "Error probing video encoder capabilities: ${e.message}")
        }
        // Default
        return MediaFormat.MIMETYPE_VIDEO_AVC
    }

    /**
     * This returns true on the first encoder that supports the size (and, when requireFps is set,
     * the rate) in either orientation. Any probing exception counts as unsupported.
     */
    private fun supports(codecList: MediaCodecList, width: Int, height: Int, fps: Int, mime: String, requireFps: Boolean): Boolean {
        // Only encoders are checked; the loop returns on the first match, so the order of the
        // codec list does not change the answer.
        for (info in codecList.codecInfos) {
            if (!info.isEncoder) continue
            val caps = try { info.getCapabilitiesForType(mime) } catch (e: Exception) { null } ?: continue
            val videoCaps = caps.videoCapabilities ?: continue

            if (requireFps) {
                // Check landscape and portrait
                val landscape = try { videoCaps.areSizeAndRateSupported(width, height, fps.toDouble()) } catch (e: Exception) { false }
                val portrait = try { videoCaps.areSizeAndRateSupported(height, width, fps.toDouble()) } catch (e: Exception) { false }
                if (landscape || portrait) return true
            } else {
                val landscape = try { videoCaps.isSizeSupported(width, height) } catch (e: Exception) { false }
                val portrait = try { videoCaps.isSizeSupported(height, width) } catch (e: Exception) { false }
                if (landscape || portrait) return true
            }
        }
        return false
    }

}
