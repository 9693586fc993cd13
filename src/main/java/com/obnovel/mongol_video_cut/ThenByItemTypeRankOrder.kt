/*
 * Breaks ties left by a previous comparator with a fixed rank per item type: a sticker gets 400
 * when isAboveText and 200 otherwise, text and both subtitle types get 300, and any other type
 * gets 0, compared ascending.
 */
package com.obnovel.mongol_video_cut

class ThenByItemTypeRankOrder<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val res = previous.compare(a, b)
        return if (res != 0) res else {
            // Example: a sticker below text (200) sorts before a text item (300), which sorts
            // before a sticker above text (400).
            val zA = when ((a as AndroidNleItem).itemType) {
                "sticker" -> if (a.isAboveText) 400 else 200
                "text" -> 300
                "subtitle_horizontal" -> 300
                "subtitle_vertical" -> 300
                else -> 0
            }
            val zB = when ((b as AndroidNleItem).itemType) {
                "sticker" -> if (b.isAboveText) 400 else 200
                "text" -> 300
                "subtitle_horizontal" -> 300
                "subtitle_vertical" -> 300
                else -> 0
            }
            compareValues(zA, zB)
        }
    }
}
