/*
 * Orders items by ascending startTimeMs; an element that is not an AndroidNleItem makes the cast
 * throw.
 */
package com.obnovel.mongol_video_cut

class ItemStartTimeOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as AndroidNleItem).startTimeMs, (b as AndroidNleItem).startTimeMs)
}
