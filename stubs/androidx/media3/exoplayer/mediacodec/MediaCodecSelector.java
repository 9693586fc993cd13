/* Stand-in for androidx.media3 (not served here): chooses, in order of preference, the decoders for a MIME type. */
package androidx.media3.exoplayer.mediacodec;

import java.util.List;

@FunctionalInterface
public interface MediaCodecSelector {
    /** The device's decoders, as listed by {@link MediaCodecUtil#getDecoderInfos}. */
    MediaCodecSelector DEFAULT = MediaCodecUtil::getDecoderInfos;

    List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder);
}
