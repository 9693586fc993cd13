/*
 * Orders dx, dy, scale and rotation keyframes by ascending time for AndroidNleUserTransformation.
 */
package com.obnovel.mongol_video_cut

internal class UserTransformationKeyframeTimeComparator : Comparator<AndroidNleKeyframe> {
    override fun compare(a: AndroidNleKeyframe, b: AndroidNleKeyframe): Int {
        return compareValues(a.timeMs, b.timeMs)
    }
}
