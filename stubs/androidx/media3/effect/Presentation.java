/* Stand-in for androidx.media3 (not served here): the effect that sets the output frame size. */
package androidx.media3.effect;

import android.graphics.Matrix;
import androidx.media3.common.util.Size;

public final class Presentation implements MatrixTransformation {
    public static final int LAYOUT_SCALE_TO_FIT = 0;
    public static final int LAYOUT_SCALE_TO_FIT_WITH_CROP = 1;
    public static final int LAYOUT_STRETCH_TO_FIT = 2;

    private final int width;
    private final int height;
    private final int layout;

    private Presentation(int width, int height, int layout) {
        this.width = width;
        this.height = height;
        this.layout = layout;
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size must be positive: " + width + "x" + height);
        }
        if (layout < LAYOUT_SCALE_TO_FIT || layout > LAYOUT_STRETCH_TO_FIT) {
            throw new IllegalArgumentException("unknown layout " + layout);
        }
        return new Presentation(width, height, layout);
    }

    /** The requested output size, whatever the input size. */
    public Size getOutputSize(int inputWidth, int inputHeight) {
        return new Size(width, height);
    }

    /** Identity: no frames are drawn here. */
    @Override
    public Matrix getMatrix(long presentationTimeUs) {
        return new Matrix();
    }
}
