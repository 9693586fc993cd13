/* Stand-in for androidx.media3 (not served here): lists the device's decoders from android.media.MediaCodecList. */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import com.google.common.collect.ImmutableList;
import java.util.List;

public final class MediaCodecUtil {
    private MediaCodecUtil() {}

    /**
     * Every decoder of MediaCodecList(REGULAR_CODECS) that supports the MIME type (compared without
     * case), in list order. The secure and tunneling flags are not checked here.
     */
    public static List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean secure, boolean tunneling) {
        ImmutableList.Builder<MediaCodecInfo> decoders = ImmutableList.builder();
        for (android.media.MediaCodecInfo info :
                new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    decoders.add(new MediaCodecInfo(
                            info.getName(), mimeType, info.isHardwareAccelerated(), info.isSoftwareOnly(), info.isVendor()));
                    break;
                }
            }
        }
        return decoders.build();
    }
}
