/*
 * Swaps the arguments of compareValues, so items with a higher zIndex come first.
 */
package com.obnovel.mongol_video_cut

// zIndex-ээр буурах (descending) эрэмбэлнэ.
internal class ItemZIndexDescendingComparator : Comparator<AndroidNleItem> {
    override fun compare(a: AndroidNleItem, b: AndroidNleItem): Int {
        return compareValues(b.zIndex, a.zIndex)
    }
}
