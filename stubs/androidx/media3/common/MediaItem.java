/* Stand-in for androidx.media3 (not served here): a media item (URI, clipping, image duration), with its Builder. */
package androidx.media3.common;

import android.net.Uri;
import androidx.annotation.Nullable;

/**
 * There is no equals or hashCode here, so items built alike compare unequal, unlike Media3's
 * MediaItem, which compares its configurations.
 */
public final class MediaItem {
    /** An item with no URI. */
    public static final MediaItem EMPTY = new Builder().build();

    /** Where the media is; null when no URI was set. */
    @Nullable public final LocalConfiguration localConfiguration;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(@Nullable LocalConfiguration localConfiguration, ClippingConfiguration clippingConfiguration) {
        this.localConfiguration = localConfiguration;
        this.clippingConfiguration = clippingConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    @Override
    public String toString() {
        return "MediaItem(" + (localConfiguration == null ? "no uri" : localConfiguration.uri) + ")";
    }

    public static final class Builder {
        @Nullable private Uri uri;
        private long imageDurationMs = C.TIME_UNSET;
        private ClippingConfiguration clippingConfiguration = new ClippingConfiguration.Builder().build();

        public Builder() {}

        public Builder setUri(@Nullable String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setUri(@Nullable Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setClippingConfiguration(ClippingConfiguration clippingConfiguration) {
            this.clippingConfiguration = clippingConfiguration;
            return this;
        }

        public Builder setImageDurationMs(long imageDurationMs) {
            this.imageDurationMs = imageDurationMs;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(
                    uri == null ? null : new LocalConfiguration(uri, imageDurationMs), clippingConfiguration);
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        /** How long an image is shown, or {@link C#TIME_UNSET} when this is not an image. */
        public final long imageDurationMs;

        private LocalConfiguration(Uri uri, long imageDurationMs) {
            this.uri = uri;
            this.imageDurationMs = imageDurationMs;
        }
    }

    public static final class ClippingConfiguration {
        public final long startPositionMs;
        /** The end, or {@link C#TIME_END_OF_SOURCE} for the end of the media. */
        public final long endPositionMs;

        private ClippingConfiguration(long startPositionMs, long endPositionMs) {
            this.startPositionMs = startPositionMs;
            this.endPositionMs = endPositionMs;
        }

        public static final class Builder {
            private long startPositionMs = 0;
            private long endPositionMs = C.TIME_END_OF_SOURCE;

            public Builder() {}

            /**
             * A negative start is kept here; Media3's builder rejects it with
             * IllegalArgumentException.
             */
            public Builder setStartPositionMs(long startPositionMs) {
                this.startPositionMs = startPositionMs;
                return this;
            }

            /**
             * Any end is kept here; Media3 accepts only C.TIME_END_OF_SOURCE or a value of zero or
             * more.
             */
            public Builder setEndPositionMs(long endPositionMs) {
                this.endPositionMs = endPositionMs;
                return this;
            }

            public ClippingConfiguration build() {
                return new ClippingConfiguration(startPositionMs, endPositionMs);
            }
        }
    }
}
