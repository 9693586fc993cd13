package com.obnovel.mongol_video_cut

internal class ItemStartTimeComparator2 : Comparator<AndroidNleItem> {
    override fun compare(a: AndroidNleItem, b: AndroidNleItem): Int {
        // Ascending by startTimeMs; a null start, if possible, sorts first.
        return compareValues(a.startTimeMs, b.startTimeMs)
    }
}
