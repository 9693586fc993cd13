/* Stand-in for androidx.media3 (not served here): lists the device's encoders from android.media.MediaCodecList. */
package androidx.media3.transformer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import com.google.common.collect.ImmutableList;

public final class EncoderUtil {
    private EncoderUtil() {}

    /** Every encoder of MediaCodecList(REGULAR_CODECS) that supports the MIME type (compared without case), in list order. */
    public static ImmutableList<MediaCodecInfo> getSupportedEncoders(String mimeType) {
        ImmutableList.Builder<MediaCodecInfo> encoders = ImmutableList.builder();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    encoders.add(info);
                    break;
                }
            }
        }
        return encoders.build();
    }

    public static boolean isHardwareAccelerated(MediaCodecInfo encoderInfo, String mimeType) {
        return encoderInfo.isHardwareAccelerated();
    }
}
