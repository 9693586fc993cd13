/* Stand-in for androidx.media3 (not served here): requested video encoder settings, with its Builder. */
package androidx.media3.transformer;

import androidx.media3.common.Format;

/**
 * Settings are made only through the Builder, whose setters store each value as given without
 * checks; any value not set stays NO_VALUE, as in DEFAULT.
 */
public final class VideoEncoderSettings {
    public static final int NO_VALUE = Format.NO_VALUE;
    public static final VideoEncoderSettings DEFAULT = new Builder().build();

    public final int bitrate;
    public final int profile;
    public final int level;
    public final int operatingRate;
    public final int priority;

    private VideoEncoderSettings(Builder b) {
        bitrate = b.bitrate;
        profile = b.profile;
        level = b.level;
        operatingRate = b.operatingRate;
        priority = b.priority;
    }

    public static final class Builder {
        private int bitrate = NO_VALUE;
        private int profile = NO_VALUE;
        private int level = NO_VALUE;
        private int operatingRate = NO_VALUE;
        private int priority = NO_VALUE;

        public Builder() {}

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setEncoderPerformanceParameters(int operatingRate, int priority) {
            this.operatingRate = operatingRate;
            this.priority = priority;
            return this;
        }

        public Builder setEncodingProfileLevel(int encodingProfile, int encodingLevel) {
            this.profile = encodingProfile;
            this.level = encodingLevel;
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(this);
        }
    }
}
