/*
 * Wraps an item, its project and clip timing values as a Media3 GlEffect whose actual mask
 * rendering is done by AndroidNleMaskShaderProgram.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

@UnstableApi
internal class AndroidNleMaskEffect(
    private val item: AndroidNleItem,
    private val project: AndroidNleProject,
    private val clipStartMs: Long = -1L,
    private val clipSpeed: Double = 1.0,
    private val refWidth: Float = 360f,
    private val isExport: Boolean = false
) : GlEffect {
    /**
     * Each call builds a new program; useHdr comes from the pipeline, and every other argument
     * comes from the constructor.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        return AndroidNleMaskShaderProgram(context, useHdr, item, project, clipStartMs, clipSpeed, refWidth, isExport)
    }
}
