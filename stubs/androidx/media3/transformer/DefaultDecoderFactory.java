/* Stand-in for androidx.media3 (not served here): the default decoder factory; its codecs decode nothing (see StandInCodec). */
package androidx.media3.transformer;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.view.Surface;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import java.util.List;

public final class DefaultDecoderFactory implements Codec.DecoderFactory {
    private final boolean enableDecoderFallback;
    private final MediaCodecSelector mediaCodecSelector;

    private DefaultDecoderFactory(Builder builder) {
        enableDecoderFallback = builder.enableDecoderFallback;
        mediaCodecSelector = builder.mediaCodecSelector;
    }

    /** A codec named "decoder for MIME". */
    @Override
    public Codec createForAudioDecoding(Format format, @Nullable LogSessionId logSessionId) {
        // Media3 configures a real MediaCodec here, but this stub returns a codec that decodes
        // nothing and never asks the selector.
        return new StandInCodec("decoder for " + format.sampleMimeType, format, format, null);
    }

    /** A codec named after the selector's first decoder for the MIME type, else "decoder for MIME". */
    @Override
    public Codec createForVideoDecoding(
            Format format, Surface outputSurface, boolean enableRequestSdrToneMapping,
            @Nullable LogSessionId logSessionId) {
        String name = "decoder for " + format.sampleMimeType;
        if (format.sampleMimeType != null) {
            List<MediaCodecInfo> decoders =
                    mediaCodecSelector.getDecoderInfos(format.sampleMimeType, false, false);
            // Only the first listed decoder is used, so enableDecoderFallback is never read,
            // whereas Media3 tries later decoders on failure. An empty list still yields a codec,
            // where Media3 throws an ExportException.
            if (!decoders.isEmpty()) {
                name = decoders.get(0).name;
            }
        }
        return new StandInCodec(name, format, format, outputSurface);
    }

    public static final class Builder {
        private boolean enableDecoderFallback;
        private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;

        public Builder(Context context) {}

        public Builder setEnableDecoderFallback(boolean enableDecoderFallback) {
            this.enableDecoderFallback = enableDecoderFallback;
            return this;
        }

        public Builder setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
            this.mediaCodecSelector = mediaCodecSelector;
            return this;
        }

        public DefaultDecoderFactory build() {
            return new DefaultDecoderFactory(this);
        }
    }
}
