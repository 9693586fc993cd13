/* Stand-in for androidx.media3 (not served here): a video effect given as a 2D matrix per frame. */
package androidx.media3.effect;

import android.content.Context;
import android.graphics.Matrix;

public interface MatrixTransformation extends GlEffect {
    Matrix getMatrix(long presentationTimeUs);

    @Override
    default GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        throw new UnsupportedOperationException("no GPU here");
    }
}
