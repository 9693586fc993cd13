/* Stand-in for androidx.media3 (not served here): what a finished export reports. */
package androidx.media3.transformer;

import androidx.annotation.Nullable;

public final class ExportResult {
    /** Size of the output file, or C.LENGTH_UNSET. */
    public final long fileSizeBytes;
    /** Duration of the composition, or C.TIME_UNSET. */
    public final long durationMs;
    @Nullable public final String videoEncoderName;
    @Nullable public final String audioEncoderName;

    public ExportResult(
            long fileSizeBytes, long durationMs, @Nullable String videoEncoderName, @Nullable String audioEncoderName) {
        this.fileSizeBytes = fileSizeBytes;
        this.durationMs = durationMs;
        this.videoEncoderName = videoEncoderName;
        this.audioEncoderName = audioEncoderName;
    }

    @Override
    public String toString() {
        return "ExportResult(fileSizeBytes=" + fileSizeBytes + ", durationMs=" + durationMs
                + ", videoEncoder=" + videoEncoderName + ", audioEncoder=" + audioEncoderName + ")";
    }
}
