/* Stand-in for androidx.media3 (not served here): the default encoder factory; it picks the encoder and checks it can take the format, but encodes nothing. */
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.metrics.LogSessionId;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import java.util.List;

/**
 * Takes the first candidate encoder (the EncoderSelector's list when one is set, else
 * {@link EncoderUtil#getSupportedEncoders}). A video encoder must take the format's size and,
 * when the format has a frame rate, size and rate together; an encoder that cannot fails the
 * way a MediaCodec that fails to configure does: ExportException ERROR_CODE_ENCODER_INIT_FAILED.
 */
public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    private final boolean enableFallback;
    private final VideoEncoderSettings requestedVideoEncoderSettings;
    @Nullable private final EncoderSelector videoEncoderSelector;

    private DefaultEncoderFactory(Builder builder) {
        enableFallback = builder.enableFallback;
        requestedVideoEncoderSettings = builder.requestedVideoEncoderSettings;
        videoEncoderSelector = builder.videoEncoderSelector;
    }

    @Override
    public Codec createForAudioEncoding(Format format, @Nullable LogSessionId logSessionId) throws ExportException {
        String mimeType = requireMimeType(format);
        MediaCodecInfo encoder = firstEncoder(EncoderUtil.getSupportedEncoders(mimeType), mimeType, format);
        return new StandInCodec(encoder.getName(), format, format, null);
    }

    @Override
    public Codec createForVideoEncoding(Format format, @Nullable LogSessionId logSessionId) throws ExportException {
        String mimeType = requireMimeType(format);
        List<MediaCodecInfo> candidates = videoEncoderSelector != null
                ? videoEncoderSelector.selectEncoderInfos(mimeType)
                : EncoderUtil.getSupportedEncoders(mimeType);
        MediaCodecInfo encoder = firstEncoder(candidates, mimeType, format);

        MediaCodecInfo.VideoCapabilities videoCapabilities = null;
        try {
            MediaCodecInfo.CodecCapabilities capabilities = encoder.getCapabilitiesForType(mimeType);
            videoCapabilities = capabilities == null ? null : capabilities.getVideoCapabilities();
        } catch (RuntimeException e) {
            // Treated as an encoder without video capabilities.
        }
        boolean configurable = videoCapabilities != null
                && videoCapabilities.isSizeSupported(format.width, format.height)
                && (format.frameRate <= 0
                        || videoCapabilities.areSizeAndRateSupported(format.width, format.height, format.frameRate));
        // enableFallback is never read, so an unsupported size or rate always fails here, whereas
        // Media3 with fallback on looks for a supported format instead.
        if (!configurable) {
            throw initFailed(describe(mimeType, format) + ": encoder " + encoder.getName()
                    + " cannot be configured for it");
        }

        Format configurationFormat = format;
        // Only the bitrate of the requested settings is applied; the other settings are ignored.
        // With no bitrate set, the format keeps its own, whereas Media3 derives a default from
        // size and frame rate.
        if (requestedVideoEncoderSettings.bitrate != VideoEncoderSettings.NO_VALUE) {
            configurationFormat = format.buildUpon()
                    .setAverageBitrate(requestedVideoEncoderSettings.bitrate)
                    .setPeakBitrate(requestedVideoEncoderSettings.bitrate)
                    .build();
        }
        return new StandInCodec(encoder.getName(), configurationFormat, format, null);
    }

    private static String requireMimeType(Format format) throws ExportException {
        if (format.sampleMimeType == null) {
            throw initFailed("format has no sampleMimeType: " + format);
        }
        return format.sampleMimeType;
    }

    private static MediaCodecInfo firstEncoder(List<MediaCodecInfo> candidates, String mimeType, Format format)
            throws ExportException {
        if (candidates.isEmpty()) {
            throw initFailed("no encoder for " + describe(mimeType, format));
        }
        return candidates.get(0);
    }

    private static String describe(String mimeType, Format format) {
        return mimeType.startsWith("video/")
                ? mimeType + " " + format.width + "x" + format.height + " @ " + format.frameRate + " fps"
                : mimeType;
    }

    private static ExportException initFailed(String details) {
        return ExportException.createForCodec(
                new IllegalArgumentException(details), ExportException.ERROR_CODE_ENCODER_INIT_FAILED, details);
    }

    public static final class Builder {
        private boolean enableFallback = true;
        private VideoEncoderSettings requestedVideoEncoderSettings = VideoEncoderSettings.DEFAULT;
        @Nullable private EncoderSelector videoEncoderSelector;

        public Builder(Context context) {}

        public Builder setEnableFallback(boolean enableFallback) {
            this.enableFallback = enableFallback;
            return this;
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings requestedVideoEncoderSettings) {
            this.requestedVideoEncoderSettings = requestedVideoEncoderSettings;
            return this;
        }

        public Builder setVideoEncoderSelector(EncoderSelector encoderSelector) {
            this.videoEncoderSelector = encoderSelector;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(this);
        }
    }
}
