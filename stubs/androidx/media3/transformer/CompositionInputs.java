/* Stand-in for androidx.media3 (not served here): checks that a composition's input files exist (for the player and exporter stand-ins). */
package androidx.media3.transformer;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import java.io.File;

final class CompositionInputs {
    private CompositionInputs() {}

    /**
     * The first input that is missing, or null when every one exists. Gaps are skipped, and so
     * are URIs with a scheme other than file; an item without a URI counts as missing.
     */
    @Nullable
    static String findMissingInput(Composition composition) {
        for (int s = 0; s < composition.sequences.size(); s++) {
            EditedMediaItemSequence sequence = composition.sequences.get(s);
            for (int i = 0; i < sequence.editedMediaItems.size(); i++) {
                EditedMediaItem item = sequence.editedMediaItems.get(i);
                if (EditedMediaItemSequence.isGap(item)) {
                    continue;
                }
                MediaItem.LocalConfiguration local = item.mediaItem.localConfiguration;
                if (local == null) {
                    return "item " + i + " of sequence " + s + " (it has no URI)";
                }
                String path = localPath(local.uri);
                if (path != null && !new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    /** The file path of a URI without a scheme or with the file scheme, else null. */
    @Nullable
    static String localPath(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equalsIgnoreCase("file")) {
            return null;
        }
        return uri.getPath() != null ? uri.getPath() : uri.toString();
    }
}
