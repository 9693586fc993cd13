package com.obnovel.mongol_video_cut

/**
 * Equal startTimeMs gives 0; chain a tie-breaker if a strict order is needed.
 */
internal class ItemStartTimeComparator1 : Comparator<AndroidNleItem> {
    override fun compare(c: AndroidNleItem, b: AndroidNleItem): Int {
        // startTimeMs-аар жигд (ascending) эрэмбэлнэ.
        return compareValues(c.startTimeMs, b.startTimeMs)
    }
}
