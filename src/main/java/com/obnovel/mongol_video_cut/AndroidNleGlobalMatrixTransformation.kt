package com.obnovel.mongol_video_cut

import android.graphics.Matrix
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.MatrixTransformation

/**
 * Global Matrix Transformation (Mirror effects)
 */
@UnstableApi
internal class AndroidNleGlobalMatrixTransformation(
    private val effectItems: List<AndroidNleItem>,
    private val clipStartMs: Long = -1L,
    private val clipSpeed: Double = 1.0
) : MatrixTransformation {
    override fun getMatrix(presentationTimeUs: Long): Matrix {
        val matrix = Matrix()
        val timeMs = presentationTimeUs / 1000L

        // Every item whose time span holds the frame applies its flip, so two overlapping
        // mirror_h items cancel out.
        effectItems.forEach { item ->
            if (timeMs >= item.startTimeMs && timeMs < item.startTimeMs + item.durationMs) {
                val effect = item.effects.firstOrNull() ?: return@forEach
                
                if (effect.type == "mirror_h") {
                    matrix.postScale(-1f, 1f)
                } else if (effect.type == "mirror_v") {
                    matrix.postScale(1f, -1f)
                }
            }
        }
        return matrix
    }
}
