/*
 * Supplies one constant playback speed, finalSpeed narrowed to Float, at every timestamp;
 * returning C.TIME_UNSET for the next change tells Media3 the speed never changes.
 */
package com.obnovel.mongol_video_cut

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.SpeedProvider
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
class ClipSpeedProvider(
    private val finalSpeed: Double
) : SpeedProvider {
    override fun getSpeed(presentationTimeUs: Long): Float = finalSpeed.toFloat()
    override fun getNextSpeedChangeTimeUs(presentationTimeUs: Long): Long = C.TIME_UNSET
}
