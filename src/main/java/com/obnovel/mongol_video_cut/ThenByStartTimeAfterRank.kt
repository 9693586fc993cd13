/*
 * Uses the wrapped comparator first and, only when it returns zero, orders by ascending
 * startTimeMs.
 */
package com.obnovel.mongol_video_cut

internal class ThenByStartTimeAfterRank(private val previous: Comparator<AndroidNleItem>) : Comparator<AndroidNleItem> {
    override fun compare(a: AndroidNleItem, b: AndroidNleItem): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(a.startTimeMs, b.startTimeMs)
    }
}
