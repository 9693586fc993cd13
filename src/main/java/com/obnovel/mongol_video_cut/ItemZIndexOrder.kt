/*
 * Orders items by ascending zIndex; a non-AndroidNleItem element makes the cast throw.
 */
package com.obnovel.mongol_video_cut

class ItemZIndexOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as AndroidNleItem).zIndex, (b as AndroidNleItem).zIndex)
}
