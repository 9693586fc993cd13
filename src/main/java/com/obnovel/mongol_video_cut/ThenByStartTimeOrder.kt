/*
 * Chains after a previous comparator and breaks its ties by ascending startTimeMs; a nonzero
 * previous result always wins.
 */
package com.obnovel.mongol_video_cut

class ThenByStartTimeOrder<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val res = previous.compare(a, b)
        return if (res != 0) res else compareValues((a as AndroidNleItem).startTimeMs, (b as AndroidNleItem).startTimeMs)
    }
}
