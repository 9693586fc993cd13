/*
 * Holds one keyframe: a scalar value at a time in milliseconds, with an optional curve name.
 */
package com.obnovel.mongol_video_cut

data class AndroidNleKeyframe(
    val timeMs: Long,
    val value: Float,
    val curve: String?,
)
