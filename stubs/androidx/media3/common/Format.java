/* Stand-in for androidx.media3 (not served here): an immutable description of a media format, with its Builder. */
package androidx.media3.common;

import androidx.annotation.Nullable;

/**
 * This stub defines no equals or hashCode, so two Formats built from the same values compare
 * unequal; Media3's Format overrides both and compares its fields.
 */
public final class Format {
    /** The value of a field that is not set. */
    public static final int NO_VALUE = -1;

    @Nullable public final String sampleMimeType;
    @Nullable public final String codecs;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int maxInputSize;
    public final int averageBitrate;
    public final int peakBitrate;
    public final int sampleRate;
    public final int channelCount;

    private Format(Builder b) {
        sampleMimeType = b.sampleMimeType;
        codecs = b.codecs;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        maxInputSize = b.maxInputSize;
        averageBitrate = b.averageBitrate;
        peakBitrate = b.peakBitrate;
        sampleRate = b.sampleRate;
        channelCount = b.channelCount;
    }

    /** A builder that starts from this format's values. */
    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "Format(" + sampleMimeType + ", codecs=" + codecs + ", " + width + "x" + height
                + ", fps=" + frameRate + ", maxInputSize=" + maxInputSize
                + ", bitrate=" + averageBitrate + "/" + peakBitrate
                + ", " + sampleRate + "Hz x" + channelCount + ")";
    }

    public static final class Builder {
        @Nullable private String sampleMimeType;
        @Nullable private String codecs;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private float frameRate = NO_VALUE;
        private int maxInputSize = NO_VALUE;
        private int averageBitrate = NO_VALUE;
        private int peakBitrate = NO_VALUE;
        private int sampleRate = NO_VALUE;
        private int channelCount = NO_VALUE;

        public Builder() {}

        private Builder(Format f) {
            sampleMimeType = f.sampleMimeType;
            codecs = f.codecs;
            width = f.width;
            height = f.height;
            frameRate = f.frameRate;
            maxInputSize = f.maxInputSize;
            averageBitrate = f.averageBitrate;
            peakBitrate = f.peakBitrate;
            sampleRate = f.sampleRate;
            channelCount = f.channelCount;
        }

        public Builder setSampleMimeType(@Nullable String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setCodecs(@Nullable String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFrameRate(float frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setMaxInputSize(int maxInputSize) {
            this.maxInputSize = maxInputSize;
            return this;
        }

        public Builder setAverageBitrate(int averageBitrate) {
            this.averageBitrate = averageBitrate;
            return this;
        }

        public Builder setPeakBitrate(int peakBitrate) {
            this.peakBitrate = peakBitrate;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
