/* Stand-in for androidx.media3 (not served here): the codec the default factories return; it takes input and drops it, and makes no output. */
package androidx.media3.transformer;

import android.media.MediaCodec;
import android.view.Surface;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import java.nio.ByteBuffer;

/**
 * Input buffers are handed out and dropped when queued; there is never any output. After
 * {@link #signalEndOfInputStream} the codec is ended. After {@link #release} every call that
 * would use the codec throws IllegalStateException("... Released state").
 */
public final class StandInCodec implements Codec {
    private static final int DEFAULT_INPUT_BUFFER_SIZE = 64 * 1024;

    private final String name;
    private final Format configurationFormat;
    private final Format inputFormat;
    @Nullable private final Surface inputSurface;
    @Nullable private ByteBuffer inputBuffer;
    private boolean inputEnded;
    private boolean released;

    public StandInCodec(
            String name, Format configurationFormat, Format inputFormat, @Nullable Surface inputSurface) {
        this.name = name;
        this.configurationFormat = configurationFormat;
        this.inputFormat = inputFormat;
        this.inputSurface = inputSurface;
    }

    @Override
    public Format getConfigurationFormat() {
        return configurationFormat;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The surface this codec was created with; throws when there is none. */
    @Override
    public Surface getInputSurface() {
        checkNotReleased();
        if (inputSurface == null) {
            throw new IllegalStateException(name + " has no input surface");
        }
        return inputSurface;
    }

    @Deprecated
    @Override
    public int getMaxPendingFrameCount() {
        return 5;
    }

    /** Puts a buffer of at least the format's maxInputSize (64 KiB when unset) in {@code data}; false once input ended. */
    @Override
    public boolean maybeDequeueInputBuffer(DecoderInputBuffer buffer) {
        checkNotReleased();
        if (inputEnded) {
            return false;
        }
        if (inputBuffer == null) {
            int size = Math.max(configurationFormat.maxInputSize, DEFAULT_INPUT_BUFFER_SIZE);
            inputBuffer = ByteBuffer.allocateDirect(size);
        }
        inputBuffer.clear();
        buffer.data = inputBuffer;
        return true;
    }

    @Override
    public void queueInputBuffer(DecoderInputBuffer buffer) {
        checkNotReleased();
        if (inputEnded) {
            throw new IllegalStateException(name + ": input queued after end of stream");
        }
        if (buffer.data != null) {
            buffer.data.clear();
        }
    }

    @Override
    public void signalEndOfInputStream() {
        checkNotReleased();
        inputEnded = true;
    }

    @Override
    public Format getInputFormat() {
        checkNotReleased();
        return inputFormat;
    }

    @Nullable
    @Override
    public Format getOutputFormat() {
        checkNotReleased();
        return null;
    }

    @Nullable
    @Override
    public ByteBuffer getOutputBuffer() {
        checkNotReleased();
        return null;
    }

    @Nullable
    @Override
    public MediaCodec.BufferInfo getOutputBufferInfo() {
        checkNotReleased();
        return null;
    }

    @Override
    public void releaseOutputBuffer(boolean render) {
        checkNotReleased();
    }

    @Override
    public void releaseOutputBuffer(long renderPresentationTimeUs) {
        checkNotReleased();
    }

    /** True once end of input was signalled. */
    @Override
    public boolean isEnded() {
        return inputEnded;
    }

    @Override
    public void release() {
        released = true;
        inputBuffer = null;
    }

    public boolean isReleased() {
        return released;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("Codec " + name + " is in Released state");
        }
    }

    @Override
    public String toString() {
        return "StandInCodec(" + name + ", " + configurationFormat + ")";
    }
}
