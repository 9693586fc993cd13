/* Stand-in for androidx.media3 (not served here): fixed OverlaySettings, with its Builder. */
package androidx.media3.effect;

import android.util.Pair;

public final class StaticOverlaySettings implements OverlaySettings {
    private final float alphaScale;
    private final Pair<Float, Float> backgroundFrameAnchor;
    private final Pair<Float, Float> overlayFrameAnchor;
    private final Pair<Float, Float> scale;
    private final float rotationDegrees;

    private StaticOverlaySettings(Builder b) {
        alphaScale = b.alphaScale;
        backgroundFrameAnchor = b.backgroundFrameAnchor;
        overlayFrameAnchor = b.overlayFrameAnchor;
        scale = b.scale;
        rotationDegrees = b.rotationDegrees;
    }

    @Override
    public float getAlphaScale() {
        return alphaScale;
    }

    @Override
    public Pair<Float, Float> getBackgroundFrameAnchor() {
        return backgroundFrameAnchor;
    }

    @Override
    public Pair<Float, Float> getOverlayFrameAnchor() {
        return overlayFrameAnchor;
    }

    @Override
    public Pair<Float, Float> getScale() {
        return scale;
    }

    @Override
    public float getRotationDegrees() {
        return rotationDegrees;
    }

    public static final class Builder {
        private float alphaScale = 1f;
        private Pair<Float, Float> backgroundFrameAnchor = Pair.create(0f, 0f);
        private Pair<Float, Float> overlayFrameAnchor = Pair.create(0f, 0f);
        private Pair<Float, Float> scale = Pair.create(1f, 1f);
        private float rotationDegrees = 0f;

        public Builder() {}

        /**
         * This stub takes any alpha scale, while Media3's builder throws IllegalArgumentException
         * outside 0 to 1.
         */
        public Builder setAlphaScale(float alphaScale) {
            this.alphaScale = alphaScale;
            return this;
        }

        /**
         * No range check here, while Media3 requires each anchor coordinate to lie in -1 to 1
         * (likewise for the overlay anchor).
         */
        public Builder setBackgroundFrameAnchor(float x, float y) {
            backgroundFrameAnchor = Pair.create(x, y);
            return this;
        }

        public Builder setOverlayFrameAnchor(float x, float y) {
            overlayFrameAnchor = Pair.create(x, y);
            return this;
        }

        public Builder setScale(float x, float y) {
            scale = Pair.create(x, y);
            return this;
        }

        public Builder setRotationDegrees(float rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
            return this;
        }

        public StaticOverlaySettings build() {
            return new StaticOverlaySettings(this);
        }
    }
}
