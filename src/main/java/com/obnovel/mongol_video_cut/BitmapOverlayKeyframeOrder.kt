/*
 * Orders keyframes by ascending timeMs; an element that is not an AndroidNleKeyframe makes the
 * cast throw.
 */
package com.obnovel.mongol_video_cut

class BitmapOverlayKeyframeOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as AndroidNleKeyframe).timeMs, (b as AndroidNleKeyframe).timeMs)
}
