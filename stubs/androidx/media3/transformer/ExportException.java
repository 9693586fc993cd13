/* Stand-in for androidx.media3 (not served here): the error an export reports, with its error code. */
package androidx.media3.transformer;

import androidx.annotation.Nullable;

public final class ExportException extends Exception {
    public static final int ERROR_CODE_UNSPECIFIED = 1000;
    public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2005;
    public static final int ERROR_CODE_DECODER_INIT_FAILED = 3001;
    public static final int ERROR_CODE_DECODING_FAILED = 3002;
    public static final int ERROR_CODE_ENCODER_INIT_FAILED = 4001;
    public static final int ERROR_CODE_ENCODING_FAILED = 4002;
    public static final int ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED = 5001;

    public final int errorCode;

    ExportException(@Nullable String message, @Nullable Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** A codec error; the message is {@code details}. */
    public static ExportException createForCodec(Throwable cause, int errorCode, String details) {
        return new ExportException(details, cause, errorCode);
    }

    /** An unexpected error, with {@link #ERROR_CODE_UNSPECIFIED}. */
    public static ExportException createForUnexpected(Exception cause) {
        return new ExportException("Unexpected error: " + cause, cause, ERROR_CODE_UNSPECIFIED);
    }

    public String getErrorCodeName() {
        return getErrorCodeName(errorCode);
    }

    /**
     * Names only the seven codes defined here; media3 also defines and names further codes, such
     * as its muxing and audio processing errors, which would give "invalid error code" here.
     */
    public static String getErrorCodeName(int errorCode) {
        switch (errorCode) {
            case ERROR_CODE_UNSPECIFIED:
                return "ERROR_CODE_UNSPECIFIED";
            case ERROR_CODE_IO_FILE_NOT_FOUND:
                return "ERROR_CODE_IO_FILE_NOT_FOUND";
            case ERROR_CODE_DECODER_INIT_FAILED:
                return "ERROR_CODE_DECODER_INIT_FAILED";
            case ERROR_CODE_DECODING_FAILED:
                return "ERROR_CODE_DECODING_FAILED";
            case ERROR_CODE_ENCODER_INIT_FAILED:
                return "ERROR_CODE_ENCODER_INIT_FAILED";
            case ERROR_CODE_ENCODING_FAILED:
                return "ERROR_CODE_ENCODING_FAILED";
            case ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED:
                return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            default:
                return "invalid error code";
        }
    }
}
