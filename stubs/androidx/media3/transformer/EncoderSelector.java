/* Stand-in for androidx.media3 (not served here): chooses, in order of preference, the encoders for a MIME type. */
package androidx.media3.transformer;

import android.media.MediaCodecInfo;
import com.google.common.collect.ImmutableList;

@FunctionalInterface
public interface EncoderSelector {
    /** The device's encoders, as listed by {@link EncoderUtil#getSupportedEncoders}. */
    EncoderSelector DEFAULT = EncoderUtil::getSupportedEncoders;

    ImmutableList<MediaCodecInfo> selectEncoderInfos(String mimeType);
}
