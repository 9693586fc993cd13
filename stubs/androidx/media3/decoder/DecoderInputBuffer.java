/* Stand-in for androidx.media3 (not served here): a buffer of encoded input with its timestamp. */
package androidx.media3.decoder;

import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    /** The data; a codec may replace it with one of its own input buffers. */
    @Nullable public ByteBuffer data;
    public long timeUs;

    private final int bufferReplacementMode;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }
}
