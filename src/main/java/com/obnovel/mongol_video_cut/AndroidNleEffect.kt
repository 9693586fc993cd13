package com.obnovel.mongol_video_cut

/**
 * One visual effect on an item, such as "blur", "grayscale" or "mirror_h", with its intensity.
 */
data class AndroidNleEffect(
    val type: String,
    val intensity: Double,
)
