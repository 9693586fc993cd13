/* Stand-in for androidx.media3 (not served here): sequences played together, with its Builder. */
package androidx.media3.transformer;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class Composition {
    public final ImmutableList<EditedMediaItemSequence> sequences;

    private Composition(ImmutableList<EditedMediaItemSequence> sequences) {
        this.sequences = sequences;
    }

    public static final class Builder {
        private final ImmutableList<EditedMediaItemSequence> sequences;

        /**
         * This stub accepts an empty list of sequences; Media3's builder throws
         * IllegalArgumentException for it.
         */
        public Builder(List<EditedMediaItemSequence> sequences) {
            this.sequences = ImmutableList.copyOf(sequences);
        }

        public Builder(EditedMediaItemSequence... sequences) {
            this.sequences = ImmutableList.copyOf(sequences);
        }

        public Composition build() {
            return new Composition(sequences);
        }
    }
}
