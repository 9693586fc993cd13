/* Stand-in for androidx.media3 (not served here): how an overlay is placed on a frame. */
package androidx.media3.effect;

import android.util.Pair;

public interface OverlaySettings {
    float getAlphaScale();

    Pair<Float, Float> getBackgroundFrameAnchor();

    Pair<Float, Float> getOverlayFrameAnchor();

    Pair<Float, Float> getScale();

    float getRotationDegrees();
}
