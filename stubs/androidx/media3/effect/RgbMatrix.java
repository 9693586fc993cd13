/* Stand-in for androidx.media3 (not served here): a video effect given as a 4x4 colour matrix per frame. */
package androidx.media3.effect;

import android.content.Context;

public interface RgbMatrix extends GlEffect {
    float[] getMatrix(long presentationTimeUs, boolean useHdr);

    @Override
    default GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        throw new UnsupportedOperationException("no GPU here");
    }
}
