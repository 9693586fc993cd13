/* Stand-in for androidx.media3 (not served here): a program that processes video frames on the GPU. */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

public interface GlShaderProgram {
    void release() throws VideoFrameProcessingException;
}
