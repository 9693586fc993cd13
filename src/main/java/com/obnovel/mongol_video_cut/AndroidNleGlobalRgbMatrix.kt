/*
 * Builds the colour matrix for each frame from the first item whose time span holds the frame and
 * whose first effect is grayscale or negative. It blends the identity matrix toward that effect's
 * target matrix by the effect's intensity. In any other case it returns the shared identity array.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.RgbMatrix

/**
 * Global RGB Matrix for Grayscale and Negative effects
 */
@UnstableApi
internal class AndroidNleGlobalRgbMatrix(
    private val effectItems: List<AndroidNleItem>,
    private val clipStartMs: Long = -1L,
    private val clipSpeed: Double = 1.0
) : RgbMatrix {

    /**
     * Returned as-is when no item applies, so callers receive this same array each time.
     */
    private val identity = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    // Grayscale target matrix
    private val grayscaleTarget = floatArrayOf(
        0.2126f, 0.2126f, 0.2126f, 0f,
        0.7152f, 0.7152f, 0.7152f, 0f,
        0.0722f, 0.0722f, 0.0722f, 0f,
        0f,      0f,      0f,      1f
    )

    // Negative target matrix (-1 in R,G,B scale plus 1 offset)
    private val negativeTarget = floatArrayOf(
        -1f, 0f, 0f, 0f,
        0f, -1f, 0f, 0f,
        0f, 0f, -1f, 0f,
         1f, 1f, 1f, 1f
    )

    override fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray {
        val timeMs = presentationTimeUs / 1000L

        // Scanning returns at the first grayscale or negative match, so earlier items win.
        // Matching items with other effect types are skipped.
        effectItems.forEach { item ->
            if (timeMs >= item.startTimeMs && timeMs < item.startTimeMs + item.durationMs) {
                val effect = item.effects.firstOrNull() ?: return@forEach

                if (effect.type == "grayscale") {
                    val intensity = effect.intensity.toFloat()
                    // Interpolate between identity and grayscaleTarget
                    val matrix = FloatArray(16)
                    for (i in 0 until 16) {
                        // This is a linear blend per entry: at intensity 0.5, entry 0 is 1*0.5 +
                        // 0.2126*0.5 = 0.6063. Intensity is not clamped, so values above 1
                        // extrapolate.
                        matrix[i] = identity[i] * (1f - intensity) + grayscaleTarget[i] * intensity
                    }
                    return matrix
                } else if (effect.type == "negative") {
                    val intensity = effect.intensity.toFloat()
                    // Interpolate between identity and negativeTarget
                    val matrix = FloatArray(16)
                    for (i in 0 until 16) {
                        // At intensity 0.5 the R, G and B scales become 0 and the offsets become
                        // 0.5, giving flat mid-gray.
                        matrix[i] = identity[i] * (1f - intensity) + negativeTarget[i] * intensity
                    }
                    return matrix
                }
            }
        }
        return identity
    }
}
