/*
 * Adds startTimeMs as the last tie-break of the overlay sort, after zIndex and type rank, so the
 * later-starting item sorts after.
 */
package com.obnovel.mongol_video_cut

internal class ThenByStartTime(private val previous: Comparator<AndroidNleItem>) : Comparator<AndroidNleItem> {
    override fun compare(a: AndroidNleItem, b: AndroidNleItem): Int {
        // Үндсэн харьцуулалт тэнцүү бол startTimeMs-аар ялгана.
        val primary = previous.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(a.startTimeMs, b.startTimeMs)
    }
}
