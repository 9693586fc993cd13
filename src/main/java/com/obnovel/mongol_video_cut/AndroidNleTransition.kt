/*
 * An item transition: an integer type code and its length in milliseconds.
 */
package com.obnovel.mongol_video_cut

data class AndroidNleTransition(
    val type: Int,
    val durationMs: Long
)
