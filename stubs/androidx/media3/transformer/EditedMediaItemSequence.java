/* Stand-in for androidx.media3 (not served here): items played one after another, with its Builder. */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;
import com.google.common.collect.ImmutableList;
import java.util.List;

public final class EditedMediaItemSequence {
    public final ImmutableList<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(ImmutableList<EditedMediaItem> editedMediaItems) {
        this.editedMediaItems = editedMediaItems;
    }

    /** Whether the item is a gap made by {@link Builder#addGap}: MediaItem.EMPTY, with durationUs the gap. */
    public static boolean isGap(EditedMediaItem item) {
        return item.mediaItem == MediaItem.EMPTY;
    }

    public static final class Builder {
        private final ImmutableList.Builder<EditedMediaItem> items = ImmutableList.builder();

        public Builder() {}

        public Builder addItem(EditedMediaItem item) {
            items.add(item);
            return this;
        }

        public Builder addItems(List<EditedMediaItem> items) {
            this.items.addAll(items);
            return this;
        }

        /** Adds a gap (nothing shown, silence) of the given length. */
        public Builder addGap(long durationUs) {
            items.add(new EditedMediaItem.Builder(MediaItem.EMPTY).setDurationUs(durationUs).build());
            return this;
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(items.build());
        }
    }
}
