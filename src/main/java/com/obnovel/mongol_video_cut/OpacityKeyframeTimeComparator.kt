/*
 * Sorts opacity keyframes by ascending time for the opacity shader's interpolation.
 */
package com.obnovel.mongol_video_cut

internal class OpacityKeyframeTimeComparator : Comparator<AndroidNleKeyframe> {
    override fun compare(a: AndroidNleKeyframe, b: AndroidNleKeyframe): Int {
        return compareValues(a.timeMs, b.timeMs)
    }
}
