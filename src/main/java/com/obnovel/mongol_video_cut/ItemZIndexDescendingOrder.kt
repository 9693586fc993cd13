/*
 * Orders items by descending zIndex by swapping the operands, so a higher zIndex sorts first.
 */
package com.obnovel.mongol_video_cut

class ItemZIndexDescendingOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as AndroidNleItem).zIndex, (a as AndroidNleItem).zIndex)
}
