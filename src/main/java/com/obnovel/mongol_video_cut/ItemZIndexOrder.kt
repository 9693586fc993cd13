/*
 * Orders items by ascending zIndex; a non-AndroidNleItem element makes the cast throw.
 */
package com.obnovel.mongol_video_cut

class ItemZIndexOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as com.obnovel.mongol_video_cut.AndroidNleItem).zIndex, (b as com.obnovel.mongol_video_cut.AndroidNleItem).zIndex)
}
