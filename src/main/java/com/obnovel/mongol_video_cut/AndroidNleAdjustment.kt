package com.obnovel.mongol_video_cut

/**
 * Colour adjustment of an item: brightness, contrast, saturation, colour temperature and tint.
 */
data class AndroidNleAdjustment(
    val brightness: Double,
    val contrast: Double,
    val saturation: Double,
    val temp: Double,
    val tint: Double,
)
