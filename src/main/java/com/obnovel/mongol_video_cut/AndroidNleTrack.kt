/*
 * One parsed track: its type, mute flag and items in JSON order.
 */
package com.obnovel.mongol_video_cut

data class AndroidNleTrack(
    val id: String,
    val type: AndroidNleTrackType,
    val items: List<AndroidNleItem>,
    val isMuted: Boolean
)
