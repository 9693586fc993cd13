/* Stand-in for androidx.media3 (not served here): the MIME type names the project uses. */
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";

    private MimeTypes() {}
}
