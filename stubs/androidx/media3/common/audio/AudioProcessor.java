/* Stand-in for androidx.media3 (not served here): the interface of a PCM audio processor, with its AudioFormat. */
package androidx.media3.common.audio;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {
    /** An empty direct buffer in native byte order. */
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

    boolean isActive();

    void queueInput(ByteBuffer inputBuffer);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    void flush();

    void reset();

    /** Sample rate, channel count and C.ENCODING_* of PCM audio. */
    final class AudioFormat {
        public static final AudioFormat NOT_SET =
                new AudioFormat(Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE);

        /**
         * This AudioFormat has no bytesPerFrame field, which Media3's computes for PCM from the
         * encoding and channel count.
         */
        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (!(o instanceof AudioFormat)) {
                return false;
            }
            AudioFormat other = (AudioFormat) o;
            return sampleRate == other.sampleRate
                    && channelCount == other.channelCount
                    && encoding == other.encoding;
        }

        @Override
        public int hashCode() {
            return (sampleRate * 31 + channelCount) * 31 + encoding;
        }

        @Override
        public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount
                    + ", encoding=" + encoding + ']';
        }
    }

    /** Thrown by {@link #configure} for a format the processor cannot handle. */
    final class UnhandledAudioFormatException extends Exception {
        public final AudioFormat inputAudioFormat;

        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat);
            this.inputAudioFormat = inputAudioFormat;
        }
    }
}
