package com.obnovel.mongol_video_cut

/**
 * Equal startTimeMs gives 0; chain a tie-breaker if a strict order is needed.
 */
internal class ItemStartTimeComparator : Comparator<AndroidNleItem> {
    override fun compare(a: AndroidNleItem, b: AndroidNleItem): Int {
        // startTimeMs-аар жигд (ascending) эрэмбэлнэ.
        // Ascending by startTimeMs; a null start, if possible, sorts first.
        return compareValues(a.startTimeMs, b.startTimeMs)
    }
}
