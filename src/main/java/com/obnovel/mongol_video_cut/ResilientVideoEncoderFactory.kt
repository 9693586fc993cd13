/*
 * Builds the audio and video encoders for a Media3 Transformer export, with fallbacks for video
 * encoders that refuse to start. Audio requests, and both needs-encoding queries, go to one
 * default factory with fallback enabled. For video, the frame rate is clamped and a bitrate is
 * chosen by resolution tier, capped by the caller and by the first encoder's range. Up to three
 * attempts are then made in order: the computed settings, a conservative profile and level at no
 * more than 30 fps, and finally a filtered list of alternate encoders. If every tier fails, the
 * first ExportException is rethrown.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import android.media.MediaCodecInfo
import android.media.metrics.LogSessionId
import android.util.Log

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Codec
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EncoderSelector
import androidx.media3.transformer.EncoderUtil
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.VideoEncoderSettings

import com.google.common.collect.ImmutableList

import kotlin.math.max
import kotlin.math.min

/**
 * targetFps is clamped to 24..60 only when used. requestedBitrate can only lower the tier bitrate,
 * and only when it is above 1 Mbps.
 */
@OptIn(androidx.media3.common.util.UnstableApi::class)
internal class ResilientVideoEncoderFactory(
    private val context: Context,
    private val targetFps: Int = 30,
    private val requestedBitrate: Int? = null
) : Codec.EncoderFactory {

    /**
     * Built once and reused for audio encoding and for both needs-encoding answers at the end of
     * the class.
     */
    private val audioFactory = DefaultEncoderFactory.Builder(context)
        .setEnableFallback(true)
        .build()

    override fun createForAudioEncoding(format: Format, logSessionId: LogSessionId?): Codec {
        return audioFactory.createForAudioEncoding(format, logSessionId)
    }

    /**
     * Worked example: 1920x1080 at 30 fps falls in the 1080p tier at 12 Mbps, and a requested 8
     * Mbps lowers it to 8 Mbps. Portrait 1080x1920 has the same long edge, so it lands in the same
     * tier. The fps arrives already truncated to an integer, so 59.94 becomes 59 and counts as
     * high fps.
     */
    private fun computeSafeHardwareBitrate(width: Int, height: Int, fps: Int, mimeType: String): Int {
        val longEdge = max(width, height)
        val shortEdge = minOf(width, height)
        val isHighFps = fps > 30
        
        // Bitrates based on resolution tiers, higher for frame rates above 30 fps
        var base = when {
            longEdge >= 3840 || shortEdge >= 2160 -> if (isHighFps) 36_000_000 else 28_000_000 // 4K
            longEdge >= 2560 || shortEdge >= 1440 -> if (isHighFps) 24_000_000 else 18_000_000 // 2K
            longEdge >= 1920 || shortEdge >= 1080 -> if (isHighFps) 16_000_000 else 12_000_000 // 1080p
            else -> if (isHighFps) 10_000_000 else 7_500_000  // 720p or smaller
        }

        // Cap the base bitrate with the user-requested bitrate if provided and above 1 Mbps
        if (requestedBitrate != null && requestedBitrate > 1_000_000) {
            base = minOf(requestedBitrate, base)
        }

        return try {
            // Only the first listed encoder's bitrate range is consulted. If the lookup fails, the
            // uncapped tier value is returned.
            val encoders = EncoderUtil.getSupportedEncoders(mimeType)
            val encoderInfo = encoders.firstOrNull()
            val videoCaps = encoderInfo?.getCapabilitiesForType(mimeType)?.videoCapabilities
            if (videoCaps != null) {
                videoCaps.bitrateRange.clamp(base)
            } else {
                base
            }
        } catch (_: Exception) {
            base
        }
    }

    /**
     * Accepts a size if either orientation fits, so portrait and landscape clips of the same
     * dimensions pass alike. Any error while reading capabilities counts as unsupported.
     */
    private fun supportsEncoderSize(info: MediaCodecInfo, mimeType: String, width: Int, height: Int): Boolean {
        val videoCaps = try {
            info.getCapabilitiesForType(mimeType)?.videoCapabilities
        } catch (_: Exception) {
            null
        } ?: return false

        val supportsNormal = try {
            videoCaps.isSizeSupported(width, height)
        } catch (_: Exception) {
            false
        }
        val supportsRotated = try {
            videoCaps.isSizeSupported(height, width)
        } catch (_: Exception) {
            false
        }
        return supportsNormal || supportsRotated
    }

    override fun createForVideoEncoding(format: Format, logSessionId: LogSessionId?): Codec {
        // Example: targetFps 120 becomes 60. A source at 29.97 keeps 29.97, and a source with no
        // rate (0 or less) gets the clamped target.
        val targetFpsFinal = targetFps.coerceIn(24, 60)
        // Cap the source frame rate at the clamped target FPS; use the target when the source has none
        val effectiveFrameRate = when {
            format.frameRate <= 0f -> targetFpsFinal.toFloat()
            format.frameRate > targetFpsFinal.toFloat() -> targetFpsFinal.toFloat()
            else -> format.frameRate
        }
        // Formats without a MIME type are encoded as H.264.
        val mimeType = format.sampleMimeType ?: MimeTypes.VIDEO_H264

        val safeBitrate = computeSafeHardwareBitrate(format.width, format.height, effectiveFrameRate.toInt(), mimeType)

        // Clears the codecs string taken from the input format. Peak and average bitrate are set
        // to the same value.
        val baseFormat = format.buildUpon()
            .setCodecs(null)
            .setFrameRate(effectiveFrameRate)
            .setAverageBitrate(safeBitrate)
            .setPeakBitrate(safeBitrate)
            .build()

        // Primary tier: default encoder with the computed bitrate and an operating rate matching the frame rate
        try {
            // The operating rate equals the effective frame rate truncated and kept in 24..60,
            // with priority 1.
            val videoSettings = VideoEncoderSettings.Builder()
                .setBitrate(safeBitrate)
                .setEncoderPerformanceParameters(
                    effectiveFrameRate.toInt().coerceIn(24, 60),
                    1
                )
                .build()

            val factory = DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(videoSettings)
                .setEnableFallback(true)
                .build()
            // A successful start returns at once. Only ExportException moves on to the fallback
            // tiers; other exceptions propagate.
            return factory.createForVideoEncoding(baseFormat, logSessionId)
        } catch (primaryError: ExportException) {
            Log.w("AndroidNleExport", "Primary video encoder failed to start for ${baseFormat.width}x${baseFormat.height} @ ${effectiveFrameRate}fps ($mimeType, bitrate=$safeBitrate): ${primaryError.message}. Retrying conservative tier...")
            
            // Brief pause before retrying
            try { Thread.sleep(100) } catch (_: InterruptedException) {}

            // Candidate 1: Conservative hardware fallback (Baseline/Main profile, at most 30 fps, reduced bitrate)
            try {
                // Tier 0 requires width ≤ 1920 and height ≤ 1080 as given, so a portrait 1080x1920
                // format gets tier 1 and level 5.1.
                val resTier = if (baseFormat.width <= 1920 && baseFormat.height <= 1080) 0 else 1
                // Example: 12 Mbps becomes 7.8 Mbps, while 3 Mbps would give 1.95 Mbps and is
                // raised to the 2.5 Mbps floor, above the original.
                val fallbackBitrate = (safeBitrate * 0.65).toInt().coerceAtLeast(2_500_000)
                val safeFormat = baseFormat.buildUpon()
                    .setFrameRate(min(effectiveFrameRate, 30f))
                    .setAverageBitrate(fallbackBitrate)
                    .setPeakBitrate(fallbackBitrate)
                    .build()

                val safeVideoSettings = VideoEncoderSettings.Builder()
                    .setBitrate(fallbackBitrate)
                    .setEncoderPerformanceParameters(
                        30,
                        1
                    )
                    .apply {
                        // A profile and level are forced only for H.264 and H.265. Other MIME
                        // types keep the encoder's own defaults.
                        if (mimeType == MimeTypes.VIDEO_H264) {
                            setEncodingProfileLevel(
                                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                                if (resTier == 0) MediaCodecInfo.CodecProfileLevel.AVCLevel41 else MediaCodecInfo.CodecProfileLevel.AVCLevel51
                            )
                        } else if (mimeType == MimeTypes.VIDEO_H265) {
                            setEncodingProfileLevel(
                                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain,
                                if (resTier == 0) MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41 else MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51
                            )
                        }
                    }
                    .build()
                
                val factory = DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(safeVideoSettings)
                    .setEnableFallback(true)
                    .build()
                return factory.createForVideoEncoding(safeFormat, logSessionId)
            } catch (safeError: ExportException) {
                Log.w("AndroidNleExport", "Conservative hardware video encoder also failed: ${safeError.message}. Checking alternate/software encoders...")
                
                // Candidate 2: Alternative/Software encoder fallback
                try {
                    // Re-queries all encoders for the MIME type, in the order EncoderUtil returns
                    // them, which the selector keeps.
                    val allEncoders = EncoderUtil.getSupportedEncoders(mimeType)
                    
                    val alternateInfos = allEncoders.filter { info ->
                        if (!supportsEncoderSize(info, mimeType, baseFormat.width, baseFormat.height)) {
                            return@filter false
                        }
                        // Hardware encoders whose name contains "qti" (case-insensitive) are
                        // dropped. Software encoders and other hardware encoders stay if the size
                        // fits.
                        if (EncoderUtil.isHardwareAccelerated(info, mimeType)) {
                            if (info.name.contains("qti", ignoreCase = true)) {
                                return@filter false
                            }
                        }
                        true
                    }

                    if (alternateInfos.isNotEmpty()) {
                        // The selector ignores the MIME type and capabilities it is given and
                        // always offers this fixed list.
                        val altSelector: EncoderSelector = EncoderSelector { ImmutableList.copyOf(alternateInfos) }
                        
                        // Example: 12 Mbps becomes 7.2 Mbps, floored at 2 Mbps. The format passed
                        // on is baseFormat, so its own frame rate and bitrate fields are not
                        // lowered.
                        val cappedBitrate = (safeBitrate * 0.60).toInt().coerceAtLeast(2_000_000)
                        val lastResortVideoSettings = VideoEncoderSettings.Builder()
                            .setBitrate(cappedBitrate)
                            .build()

                        val altFactory = DefaultEncoderFactory.Builder(context)
                            .setVideoEncoderSelector(altSelector)
                            .setRequestedVideoEncoderSettings(lastResortVideoSettings)
                            .setEnableFallback(true)
                            .build()
                        return altFactory.createForVideoEncoding(baseFormat, logSessionId)
                    }
                } catch (altError: ExportException) {
                    Log.e("AndroidNleExport", "Alternate/software encoder tier failed", altError)
                }
                
                // If all alternative attempts failed too, throw the original exception
                throw primaryError
            }
        }
    }

    override fun audioNeedsEncoding(): Boolean = audioFactory.audioNeedsEncoding()
    override fun videoNeedsEncoding(): Boolean = audioFactory.videoNeedsEncoding()
}
