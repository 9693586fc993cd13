/* Stand-in for androidx.media3 (not served here): the base of shader programs that draw one output frame per input frame. */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;

public abstract class BaseGlShaderProgram implements GlShaderProgram {
    private final boolean useHighPrecisionColorComponents;
    private final int texturePoolCapacity;

    public BaseGlShaderProgram(boolean useHighPrecisionColorComponents, int texturePoolCapacity) {
        this.useHighPrecisionColorComponents = useHighPrecisionColorComponents;
        this.texturePoolCapacity = texturePoolCapacity;
    }

    /** Called with the input size; returns the output size. */
    public abstract Size configure(int inputWidth, int inputHeight) throws VideoFrameProcessingException;

    /** Draws one frame from the input texture. */
    public abstract void drawFrame(int inputTexId, long presentationTimeUs) throws VideoFrameProcessingException;

    @Override
    public void release() throws VideoFrameProcessingException {}
}
