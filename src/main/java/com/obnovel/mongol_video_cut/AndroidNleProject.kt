package com.obnovel.mongol_video_cut

/**
 * Timeline project state for the native NLE preview.
 */
data class AndroidNleProject(
    val tracks: List<AndroidNleTrack>,
    val canvasRatio: String?,
    val monitorWidth: Double?,
    // Canvas fill type for regions outside the video frame.
    val canvasBackgroundType: String = "color",
    val canvasColor: Int = 0xFF000000.toInt(),
    val canvasGradientColor1: Int = 0xFFFFD32F.toInt(),
    val canvasGradientColor2: Int = 0xFFDD2476.toInt(),
    val canvasBlurDegree: Int = 0,
    val canvasStyleKey: String = "frosted_glass",
)
