/*
 * Lets an overlay sort its keyframes once, giving interpolateKeyframes the ascending times it
 * needs.
 */
package com.obnovel.mongol_video_cut

internal class BitmapOverlayKeyframeTimeComparator : Comparator<AndroidNleKeyframe> {
    override fun compare(a: AndroidNleKeyframe, b: AndroidNleKeyframe): Int {
        // timeMs-аар жигд (ascending) эрэмбэлэнэ.
        return compareValues(a.timeMs, b.timeMs)
    }
}
