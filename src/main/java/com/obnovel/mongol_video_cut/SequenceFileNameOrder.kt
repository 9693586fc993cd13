/*
 * Orders File objects by name using natural string order; a non-File element throws
 * ClassCastException.
 */
package com.obnovel.mongol_video_cut

import java.io.File

class SequenceFileNameOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).name, (b as File).name)
}
