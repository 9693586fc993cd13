/*
 * Orders audio items by ascending startTimeMs for laying out audio sequences.
 */
package com.obnovel.mongol_video_cut

internal class AudioItemStartTimeComparator : Comparator<AndroidNleItem> {
    override fun compare(a: AndroidNleItem, b: AndroidNleItem): Int {
        return compareValues(a.startTimeMs, b.startTimeMs)
    }
}
