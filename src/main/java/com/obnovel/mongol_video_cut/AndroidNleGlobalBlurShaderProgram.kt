/*
 * Applies a box blur that switches on by time to every frame in one GL pass, and keeps the output
 * size the same as the input. configure records the input size, which drawFrame turns into
 * one-texel steps. drawFrame then picks a radius from the items active at the frame's time and
 * draws a full-frame quad through the fragment shader. The program is compiled once at
 * construction and deleted in release.
 */
package com.obnovel.mongol_video_cut

import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram

/**
 * Global Blur Effect (Box Blur Shader)
 */
@UnstableApi
internal class AndroidNleGlobalBlurShaderProgram(
    useHdr: Boolean,
    private val effectItems: List<AndroidNleItem>,
    private val clipStartMs: Long = -1L,
    private val clipSpeed: Double = 1.0
) : BaseGlShaderProgram(useHdr, 1) {

    /**
     * Maps the quad's clip-space corners, -1 to 1, onto texture coordinates 0 to 1, so each
     * fragment samples its own position.
     */
    private val VERTEX_SHADER = """
attribute vec4 aFramePosition;
varying vec2 vTexSamplingCoord;
void main() {
    gl_Position = aFramePosition;
    vTexSamplingCoord = aFramePosition.xy * 0.5 + 0.5;
}
""".trimIndent()

    /**
     * Averages a 5 by 5 grid of samples spaced radius/2 texels apart, so the outermost samples
     * reach radius texels; for radius 10 the offsets are -10, -5, 0, 5 and 10. Radii up to 0.1
     * copy the input unchanged.
     */
    private val FRAGMENT_SHADER = """
precision mediump float;
varying vec2 vTexSamplingCoord;
uniform sampler2D uTexSampler;
uniform vec2 uTexelSize;
uniform float uRadius;
void main() {
    if (uRadius <= 0.1) {
        gl_FragColor = texture2D(uTexSampler, vTexSamplingCoord);
    } else {
        vec4 colorSum = vec4(0.0);
        float weightSum = 0.0;
        vec2 step = (uRadius / 2.0) * uTexelSize;
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                vec2 offset = vec2(float(x), float(y)) * step;
                colorSum += texture2D(uTexSampler, vTexSamplingCoord + offset);
                weightSum += 1.0;
            }
        }
        gl_FragColor = colorSum / weightSum;
    }
}
""".trimIndent()

    private val glProgram: GlProgram
    /**
     * Input size in pixels, set by configure and read in drawFrame to build the texel size.
     */
    private var width: Int = 0
    private var height: Int = 0

    init {
        try {
            // Shader compile or link errors surface as the pipeline's processing exception.
            glProgram = GlProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        } catch (e: Exception) {
            throw VideoFrameProcessingException(e)
        }
    }

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        this.width = inputWidth
        this.height = inputHeight
        return Size(inputWidth, inputHeight)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            glProgram.use()
            glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            // One pixel in texture units: for a frame 1920 wide this is about 0.00052.
            glProgram.setFloatsUniform("uTexelSize", floatArrayOf(1.0f / width, 1.0f / height))
            
            // Integer division truncates microseconds, so 1999 us counts as 1 ms.
            val timeMs = presentationTimeUs / 1000L
            var blurRadius = 0f

            // The window is the item's own time span. A later matching item overwrites an
            // earlier one, so the last item in the list wins. Only each item's first effect is
            // read.
            effectItems.forEach { item ->
                if (timeMs >= item.startTimeMs && timeMs < item.startTimeMs + item.durationMs) {
                    val effect = item.effects.firstOrNull()
                    if (effect != null && effect.type == "blur") {
                        blurRadius = (effect.intensity * 20.0).toFloat() // 20px per unit of intensity
                    }
                }
            }

            // A radius of 0, used when no blur item covers the frame, makes the shader pass the
            // frame through.
            glProgram.setFloatUniform("uRadius", blurRadius)
            glProgram.setBufferAttribute(
                "aFramePosition",
                GlUtil.getNormalizedCoordinateBounds(),
                GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE
            )
            glProgram.bindAttributesAndUniforms()
            // Four vertices draw the full-frame quad as a triangle strip.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        } catch (e: Exception) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
    }

    override fun release() {
        // Base cleanup runs before the program is deleted, and delete errors are swallowed so
        // release does not throw.
        super.release()
        try {
            glProgram.delete()
        } catch (e: Exception) {
            // Failures while deleting the program are ignored
        }
    }
}
