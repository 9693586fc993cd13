/* Stand-in for androidx.media3 (not served here): the effect that draws a list of overlays over the video. */
package androidx.media3.effect;

import android.content.Context;
import com.google.common.collect.ImmutableList;
import java.util.List;

public final class OverlayEffect implements GlEffect {
    /** The overlays, in drawing order (first is drawn lowest). */
    public final List<TextureOverlay> overlays;

    public OverlayEffect(List<? extends TextureOverlay> overlays) {
        this.overlays = ImmutableList.copyOf(overlays);
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        throw new UnsupportedOperationException("no GPU here");
    }
}
