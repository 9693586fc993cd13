/*
 * Track kinds, each tied to the integer code read from project JSON.
 */
package com.obnovel.mongol_video_cut

enum class AndroidNleTrackType(val value: Int) {
    VIDEO(0),
    AUDIO(1),
    TEXT(2),
    STICKER(3),
    FILTER(4),
    EFFECT(5),
    SUBTITLE_HORIZONTAL(6),
    SUBTITLE_VERTICAL(7),
    PIP(8);

    companion object {
        /**
         * Unknown codes such as 42 map to VIDEO instead of throwing.
         */
        fun fromInt(value: Int): AndroidNleTrackType {
            return values().find { it.value == value } ?: VIDEO
        }
    }
}
