/*
 * Holds one mask keyframe's position, size, feather and rotation at a time in milliseconds. Font
 * size, rectangle feather and curve take defaults when omitted.
 */
package com.obnovel.mongol_video_cut

data class AndroidNleMaskKeyframe(
    val timeMs: Long,
    val centerX: Float,
    val centerY: Float,
    val size: Float,
    val feather: Float,
    val rotation: Float,
    val width: Float,
    val height: Float,
    val fontSize: Float = 70f,
    val rectFeather: Float = 0f,
    val curve: String? = "linear",
)
