package com.obnovel.mongol_video_cut

import java.io.File

/**
 * Sorts by plain String order, compared by character code, so "10.png" comes before "2.png" and
 * "B" before "a". Likewise "frame10" sorts before "frame9".
 */
internal class SequenceFileNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.name, o2.name)
    }
}
