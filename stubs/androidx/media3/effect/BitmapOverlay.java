/* Stand-in for androidx.media3 (not served here): an overlay whose content is a bitmap per frame. */
package androidx.media3.effect;

import android.graphics.Bitmap;
import androidx.media3.common.VideoFrameProcessingException;

public abstract class BitmapOverlay extends TextureOverlay {
    public abstract Bitmap getBitmap(long presentationTimeUs) throws VideoFrameProcessingException;
}
