/* Stand-in for androidx.media3 (not served here): loads or decodes bitmaps asynchronously. */
package androidx.media3.common.util;

import android.graphics.Bitmap;
import android.net.Uri;
import com.google.common.util.concurrent.ListenableFuture;

public interface BitmapLoader {
    boolean supportsMimeType(String mimeType);

    ListenableFuture<Bitmap> decodeBitmap(byte[] data);

    ListenableFuture<Bitmap> loadBitmap(Uri uri);
}
