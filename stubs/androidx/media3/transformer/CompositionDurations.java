/* Stand-in for androidx.media3 (not served here): the durations the CompositionPlayer and Transformer stand-ins use. */
package androidx.media3.transformer;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;

public final class CompositionDurations {
    private CompositionDurations() {}

    /**
     * The item's length: its durationUs when set (gaps, explicit durations); else an image's
     * imageDurationMs; else the clip's end - start when the end is set, divided by the speed at 0
     * when a speed provider is set; else 0.
     */
    public static long itemDurationUs(EditedMediaItem item) {
        if (item.durationUs != C.TIME_UNSET) {
            return item.durationUs;
        }
        MediaItem.LocalConfiguration local = item.mediaItem.localConfiguration;
        if (local != null && local.imageDurationMs != C.TIME_UNSET) {
            return local.imageDurationMs * 1000;
        }
        MediaItem.ClippingConfiguration clip = item.mediaItem.clippingConfiguration;
        if (clip.endPositionMs == C.TIME_END_OF_SOURCE) {
            return 0;
        }
        long clipUs = (clip.endPositionMs - clip.startPositionMs) * 1000;
        if (item.speedProvider != null) {
            float speed = item.speedProvider.getSpeed(0);
            if (speed > 0) {
                return (long) (clipUs / (double) speed);
            }
        }
        return clipUs;
    }

    /** The sum of the items' lengths. */
    public static long sequenceDurationUs(EditedMediaItemSequence sequence) {
        long total = 0;
        for (EditedMediaItem item : sequence.editedMediaItems) {
            total += itemDurationUs(item);
        }
        return total;
    }

    /** The length of the longest sequence. */
    public static long compositionDurationUs(Composition composition) {
        long longest = 0;
        for (EditedMediaItemSequence sequence : composition.sequences) {
            longest = Math.max(longest, sequenceDurationUs(sequence));
        }
        return longest;
    }
}
