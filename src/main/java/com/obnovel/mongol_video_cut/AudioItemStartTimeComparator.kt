package com.obnovel.mongol_video_cut

/**
 * Ascending by startTimeMs; audio items that start together are not ordered further.
 */
internal class AudioItemStartTimeComparator : Comparator<AndroidNleItem> {
    override fun compare(c: AndroidNleItem, b: AndroidNleItem): Int {
        return compareValues(c.startTimeMs, b.startTimeMs)
    }
}
