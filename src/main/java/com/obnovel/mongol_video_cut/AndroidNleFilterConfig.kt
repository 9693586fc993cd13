package com.obnovel.mongol_video_cut

/**
 * Filter configuration: colour matrix, intensity and optional LUT source.
 */
data class AndroidNleFilterConfig(
    val id: Int,
    val name: String,
    val matrix: String?,
    val intensity: Double,
    val lutPath: String?,
    val lutImageUrl: String?,
)
