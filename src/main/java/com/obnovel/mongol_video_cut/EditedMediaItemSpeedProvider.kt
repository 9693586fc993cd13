/*
 * Constant speed for a main or PIP video clip, set only when the speed differs from 1.0.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.C
import androidx.media3.common.audio.SpeedProvider

internal class EditedMediaItemSpeedProvider(
    private val finalSpeed: Double,
) : SpeedProvider {
    override fun getSpeed(presentationTimeUs: Long): Float = this.finalSpeed.toFloat()

    override fun getNextSpeedChangeTimeUs(presentationTimeUs: Long): Long = C.TIME_UNSET
}
