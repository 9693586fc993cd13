/* Stand-in for androidx.media3 (not served here): Media3's description of one decoder for one MIME type. */
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;
    public final boolean vendor;

    public MediaCodecInfo(
            String name, String mimeType, boolean hardwareAccelerated, boolean softwareOnly, boolean vendor) {
        this.name = name;
        this.mimeType = mimeType;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
        this.vendor = vendor;
    }

    @Override
    public String toString() {
        return name;
    }
}
