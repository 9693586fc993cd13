/* Stand-in for androidx.media3 (not served here): the exception thrown by video effects and shader programs. */
package androidx.media3.common;

public class VideoFrameProcessingException extends Exception {
    /** The frame's presentation time, or {@link C#TIME_UNSET}. */
    public final long presentationTimeUs;

    public VideoFrameProcessingException(String message) {
        super(message);
        this.presentationTimeUs = C.TIME_UNSET;
    }

    public VideoFrameProcessingException(Throwable cause) {
        this(cause, C.TIME_UNSET);
    }

    public VideoFrameProcessingException(Throwable cause, long presentationTimeUs) {
        super(cause);
        this.presentationTimeUs = presentationTimeUs;
    }
}
