/*
 * Breaks ties of the wrapped comparator by item type rank. In the overlay sort that comparator is
 * zIndex, so at equal zIndex, stickers not marked isAboveText sort before text and subtitles and
 * marked ones after them. Unknown types rank 0, lowest of all.
 */
package com.obnovel.mongol_video_cut

internal class ThenByItemTypeRank(private val previous: Comparator<AndroidNleItem>) : Comparator<AndroidNleItem> {
    override fun compare(a: AndroidNleItem, b: AndroidNleItem): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) {
            return primary
        }
        // Төрлийн зэрэглэл: текст/субтитр 300, стикер текстээс дээр бол 400, эс бол 200, бусад 0.
        fun rank(itemType: String?, isAboveText: Boolean): Int {
            return when (itemType) {
                "subtitle_horizontal", "subtitle_vertical", "text" -> 300
                "sticker" -> if (isAboveText) 400 else 200
                else -> 0
            }
        }
        val ra = rank(a.itemType, a.isAboveText)
        val rb = rank(b.itemType, b.isAboveText)
        return compareValues(ra, rb)
    }
}
