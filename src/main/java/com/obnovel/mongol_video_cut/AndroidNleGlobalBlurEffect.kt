package com.obnovel.mongol_video_cut

import android.content.Context

import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * A custom Media3 effect wrapper that provides the global blur shader
 * for the given effect items.
 */
internal class AndroidNleGlobalBlurEffect(
    private val effectItems: List<AndroidNleItem>,
    private val clipStartMs: Long = -1L,
    private val clipSpeed: Double = 1.0,
) : GlEffect {
    /**
     * Each call builds a new shader program. clipStartMs and clipSpeed are passed through
     * unchanged, defaulting to -1 and 1.0.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        return AndroidNleGlobalBlurShaderProgram(
            useHdr,
            this.effectItems,
            clipStartMs = this.clipStartMs,
            clipSpeed = this.clipSpeed
        )
    }
}
