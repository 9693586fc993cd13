/*
 * Builds Media3 transformer decoders from a DefaultDecoderFactory with decoder fallback enabled,
 * optionally placing software video decoders ahead of hardware ones. Audio decoders get a raised
 * minimum input buffer size and are wrapped in ResilientAudioCodec, while video decoders are
 * returned unwrapped.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import android.media.metrics.LogSessionId
import android.view.Surface
import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.transformer.Codec
import androidx.media3.transformer.DefaultDecoderFactory

@OptIn(UnstableApi::class)
internal class ResilientDecoderFactory(
    context: Context,
    preferSoftwareVideoDecoder: Boolean = false
) : Codec.DecoderFactory {
    private val defaultFactory: DefaultDecoderFactory

    init {
        val builder = DefaultDecoderFactory.Builder(context)
            .setEnableDecoderFallback(true)
        if (preferSoftwareVideoDecoder) {
            // Software decoders are listed before hardware-accelerated ones
            builder.setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                    .sortedBy { if (it.hardwareAccelerated) 1 else 0 }
            }
        }
        defaultFactory = builder.build()
    }

    override fun createForAudioDecoding(format: Format, logSessionId: LogSessionId?): Codec {
        // Any declared max input size below 65536 bytes, including an unset value, is raised to
        // 65536: for example, 4096 becomes 65536, while 131072 is kept.
        val patchedFormat = if (format.maxInputSize < 65536) {
            format.buildUpon().setMaxInputSize(65536).build()
        } else {
            format
        }
        val delegateCodec = defaultFactory.createForAudioDecoding(patchedFormat, logSessionId)
        return ResilientAudioCodec(delegateCodec)
    }

    override fun createForVideoDecoding(
        format: Format,
        surface: Surface,
        enableRequestSdrToneMapping: Boolean,
        logSessionId: LogSessionId?
    ): Codec {
        // Video decoders get no wrapper, so their errors reach the caller unchanged.
        return defaultFactory.createForVideoDecoding(
            format,
            surface,
            enableRequestSdrToneMapping,
            logSessionId
        )
    }
}
