package com.obnovel.mongol_video_cut

import java.io.File

/**
 * Same name ordering as SequenceFileNameComparator1: "frame10" sorts before "frame9".
 */
internal class SequenceFileNameComparator2 : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.name, o2.name)
    }
}
