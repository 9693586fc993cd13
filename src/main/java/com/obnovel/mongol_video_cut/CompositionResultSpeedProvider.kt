/*
 * A Media3 SpeedProvider that converts its Double speed to Float on each call, with C.TIME_UNSET
 * reporting that no later change exists.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.C
import androidx.media3.common.audio.SpeedProvider

// Тогтмол хурдыг буцаана; хурд хэзээ ч өөрчлөгдөхгүй.
internal class CompositionResultSpeedProvider(
    private val finalSpeed: Double,
) : SpeedProvider {
    override fun getSpeed(presentationTimeUs: Long): Float = this.finalSpeed.toFloat()

    override fun getNextSpeedChangeTimeUs(presentationTimeUs: Long): Long = C.TIME_UNSET
}
