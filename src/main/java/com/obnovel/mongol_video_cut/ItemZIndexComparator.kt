/*
 * Orders items by ascending zIndex, the first key of the overlay sort.
 */
package com.obnovel.mongol_video_cut

internal class ItemZIndexComparator : Comparator<AndroidNleItem> {
    override fun compare(a: AndroidNleItem, b: AndroidNleItem): Int {
        return compareValues(a.zIndex, b.zIndex)
    }
}
