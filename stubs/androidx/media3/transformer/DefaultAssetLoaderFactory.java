/* Stand-in for androidx.media3 (not served here): holds the decoder factory and bitmap loader the Transformer stand-in uses. */
package androidx.media3.transformer;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.media3.common.util.BitmapLoader;
import androidx.media3.common.util.Clock;

public final class DefaultAssetLoaderFactory {
    final Context context;
    final Codec.DecoderFactory decoderFactory;
    final Clock clock;
    @Nullable final Object mediaSourceFactory;
    @Nullable final BitmapLoader bitmapLoader;

    /**
     * @param mediaSourceFactory stands in for a MediaSource.Factory; it is only kept.
     */
    public DefaultAssetLoaderFactory(
            Context context, Codec.DecoderFactory decoderFactory, Clock clock,
            @Nullable Object mediaSourceFactory, BitmapLoader bitmapLoader) {
        this.context = context;
        this.decoderFactory = decoderFactory;
        this.clock = clock;
        this.mediaSourceFactory = mediaSourceFactory;
        this.bitmapLoader = bitmapLoader;
    }

    /** What Transformer uses when no factory is set: no bitmap loader, so image inputs fail. */
    static DefaultAssetLoaderFactory createDefault(Context context) {
        return new DefaultAssetLoaderFactory(
                context, new DefaultDecoderFactory.Builder(context).build(), Clock.DEFAULT, null, null);
    }
}
