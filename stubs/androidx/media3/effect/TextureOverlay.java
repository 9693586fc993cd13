/* Stand-in for androidx.media3 (not served here): the base of overlays drawn over video frames. */
package androidx.media3.effect;

public abstract class TextureOverlay {
    /** Default placement: centred, unscaled, opaque, unrotated. */
    public OverlaySettings getOverlaySettings(long presentationTimeUs) {
        return new StaticOverlaySettings.Builder().build();
    }
}
