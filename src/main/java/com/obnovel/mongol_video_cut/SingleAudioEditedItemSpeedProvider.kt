/*
 * Constant speed for an audio-track item, set only when its speed is not 1.0;
 * getNextSpeedChangeTimeUs reports no later change.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.C
import androidx.media3.common.audio.SpeedProvider

internal class SingleAudioEditedItemSpeedProvider(
    private val finalSpeed: Double,
) : SpeedProvider {
    override fun getSpeed(presentationTimeUs: Long): Float = this.finalSpeed.toFloat()

    override fun getNextSpeedChangeTimeUs(presentationTimeUs: Long): Long = C.TIME_UNSET
}
