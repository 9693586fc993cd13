/*
 * Orders keyframes by ascending timeMs, earliest first; an element that is not an
 * AndroidNleKeyframe makes the cast throw.
 */
package com.obnovel.mongol_video_cut

class OpacityKeyframeOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as AndroidNleKeyframe).timeMs, (b as AndroidNleKeyframe).timeMs)
}
