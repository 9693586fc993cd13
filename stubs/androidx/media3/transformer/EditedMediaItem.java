/* Stand-in for androidx.media3 (not served here): a MediaItem with the edits applied to it, with its Builder. */
package androidx.media3.transformer;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.SpeedProvider;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final boolean removeVideo;
    /** Frame rate for images, or {@link C#RATE_UNSET_INT}. */
    public final int frameRate;
    public final Effects effects;
    /** The item's duration, or {@link C#TIME_UNSET}. */
    public final long durationUs;
    @Nullable public final SpeedProvider speedProvider;

    private EditedMediaItem(Builder b) {
        mediaItem = b.mediaItem;
        removeAudio = b.removeAudio;
        removeVideo = b.removeVideo;
        frameRate = b.frameRate;
        effects = b.effects;
        durationUs = b.durationUs;
        speedProvider = b.speedProvider;
    }

    @Override
    public String toString() {
        return "EditedMediaItem(" + mediaItem + ", durationUs=" + durationUs + ")";
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio;
        private boolean removeVideo;
        private int frameRate = C.RATE_UNSET_INT;
        private Effects effects = Effects.EMPTY;
        private long durationUs = C.TIME_UNSET;
        @Nullable private SpeedProvider speedProvider;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveAudio(boolean removeAudio) {
            this.removeAudio = removeAudio;
            return this;
        }

        public Builder setRemoveVideo(boolean removeVideo) {
            this.removeVideo = removeVideo;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public Builder setSpeed(SpeedProvider speedProvider) {
            this.speedProvider = speedProvider;
            return this;
        }

        /**
         * No check is made that the duration is positive, unlike media3, which rejects zero or
         * less.
         */
        public Builder setDurationUs(long durationUs) {
            this.durationUs = durationUs;
            return this;
        }

        public EditedMediaItem build() {
            // Unlike media3, which throws IllegalStateException when both audio and video are
            // removed, build accepts that combination here.
            return new EditedMediaItem(this);
        }
    }
}
