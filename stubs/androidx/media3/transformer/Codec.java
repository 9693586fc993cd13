/* Stand-in for androidx.media3 (not served here): the interface of a decoder or encoder, with its factories. */
package androidx.media3.transformer;

import android.media.MediaCodec;
import android.media.metrics.LogSessionId;
import android.view.Surface;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import java.nio.ByteBuffer;

public interface Codec {
    interface DecoderFactory {
        Codec createForAudioDecoding(Format format, @Nullable LogSessionId logSessionId) throws ExportException;

        Codec createForVideoDecoding(
                Format format, Surface outputSurface, boolean enableRequestSdrToneMapping,
                @Nullable LogSessionId logSessionId) throws ExportException;
    }

    interface EncoderFactory {
        Codec createForAudioEncoding(Format format, @Nullable LogSessionId logSessionId) throws ExportException;

        Codec createForVideoEncoding(Format format, @Nullable LogSessionId logSessionId) throws ExportException;

        default boolean audioNeedsEncoding() {
            return false;
        }

        default boolean videoNeedsEncoding() {
            return false;
        }
    }

    /** The format the codec was configured with. */
    Format getConfigurationFormat();

    String getName();

    Surface getInputSurface();

    @Deprecated
    int getMaxPendingFrameCount();

    boolean maybeDequeueInputBuffer(DecoderInputBuffer inputBuffer) throws ExportException;

    void queueInputBuffer(DecoderInputBuffer inputBuffer) throws ExportException;

    void signalEndOfInputStream() throws ExportException;

    Format getInputFormat() throws ExportException;

    @Nullable
    Format getOutputFormat() throws ExportException;

    @Nullable
    ByteBuffer getOutputBuffer() throws ExportException;

    @Nullable
    MediaCodec.BufferInfo getOutputBufferInfo() throws ExportException;

    void releaseOutputBuffer(boolean render) throws ExportException;

    void releaseOutputBuffer(long renderPresentationTimeUs) throws ExportException;

    boolean isEnded();

    void release();
}
