/*
 * Checks, under Robolectric, which H.264 encoder ResilientVideoEncoderFactory picks from a made-up
 * codec list, and which frame rate and average bitrate it configures. addEncoder registers one
 * encoder with a single High-profile level in Robolectric's codec list. encode asks the factory
 * for a codec at a given size and source rate. summary reduces the result to a list of name,
 * configured frame rate and bitrate, so each case is one comparison. Each test registers its
 * encoders before it builds a factory and asks it for a codec.
 */
package com.obnovel.mongol_video_cut

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Codec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class ResilientVideoEncoderFactoryTest {
    private val context = RuntimeEnvironment.getApplication()

    // AVC level 3.1 reaches 1280x720 at 30 fps, level 4 1920x1080 at 30 fps, level 4.2 1920x1080 at 60 fps.
    private fun addEncoder(name: String, hardware: Boolean, level: Int) {
        // Each encoder advertises exactly one profile and level, so apart from name and hardware
        // flag the level passed in is the only capability that differs between encoders.
        val profileLevel = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileHigh
            this.level = level
        }
        val caps = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_H264) })
            .setIsEncoder(true)
            .setProfileLevels(arrayOf(profileLevel))
            .setColorFormats(intArrayOf(0x7F000789))
            .build()
        // The two flags are set as opposites, so each encoder is either hardware-accelerated or
        // software-only, never both.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setCapabilities(caps).build()
        )
    }

    /**
     * The input format carries only MIME type, size and frame rate; every other field stays
     * Format.NO_VALUE, and the second argument is always null.
     */
    private fun encode(factory: ResilientVideoEncoderFactory, width: Int, height: Int, fps: Float): Codec =
        factory.createForVideoEncoding(
            Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(width).setHeight(height).setFrameRate(fps).build(),
            null,
        )

    /**
     * Reads the format the codec was configured with, not the requested one, so the lists show
     * what the factory actually chose.
     */
    private fun Codec.summary() = listOf(name, configurationFormat.frameRate, configurationFormat.averageBitrate)

    @Test
    fun primaryTierPicksTheBitrateBySizeAndFrameRate() {
        addEncoder("c2.qti.avc.encoder", hardware = true, level = CodecProfileLevel.AVCLevel42)
        // With a 60 fps target and a level 4.2 encoder, the expected bitrate drops from 16 Mbps at
        // 1920x1080 to 10 Mbps at 1280x720, while the rate stays at 60.
        val at60 = ResilientVideoEncoderFactory(context, targetFps = 60)
        assertEquals(listOf("c2.qti.avc.encoder", 60f, 16_000_000), encode(at60, 1920, 1080, 60f).summary())
        assertEquals(listOf("c2.qti.avc.encoder", 60f, 10_000_000), encode(at60, 1280, 720, 60f).summary())
        // The default 30 fps target caps the source rate, and with it the bitrate tier.
        assertEquals(listOf("c2.qti.avc.encoder", 30f, 12_000_000), encode(ResilientVideoEncoderFactory(context), 1080, 1920, 60f).summary())
    }

    @Test
    fun requestedBitrateAboveOneMegabitCapsTheTier() {
        addEncoder("c2.qti.avc.encoder", hardware = true, level = CodecProfileLevel.AVCLevel42)
        val capped = ResilientVideoEncoderFactory(context, requestedBitrate = 8_000_000)
        // 8 Mbps is below the 12 Mbps that 1920x1080 at 30 fps gets with no request, so the
        // requested value is the one configured.
        assertEquals(8_000_000, encode(capped, 1920, 1080, 30f).configurationFormat.averageBitrate)
        val tooLow = ResilientVideoEncoderFactory(context, requestedBitrate = 1_000_000)
        // A request of 1 Mbps is expected to be ignored: the bitrate stays at the 12 Mbps this
        // size gets with no request at all.
        assertEquals(12_000_000, encode(tooLow, 1920, 1080, 30f).configurationFormat.averageBitrate)
    }

    @Test
    fun conservativeTierDropsTo30FpsAndTwoThirdsOfTheBitrate() {
        addEncoder("c2.qti.avc.encoder", hardware = true, level = CodecProfileLevel.AVCLevel4)
        // A level 4 encoder reaches 1920x1080 only at 30 fps, so a 60 fps source at that size is
        // expected back at 30 fps and 10.4 Mbps, not the 16 Mbps of the level 4.2 case.
        val codec = encode(ResilientVideoEncoderFactory(context, targetFps = 60), 1920, 1080, 60f)
        assertEquals(listOf("c2.qti.avc.encoder", 30f, 10_400_000), codec.summary())
    }

    @Test
    fun alternateTierTakesALaterNonQtiEncoderThatFitsTheSize() {
        addEncoder("c2.qti.avc.encoder", hardware = true, level = CodecProfileLevel.AVCLevel31)
        addEncoder("c2.qti.avc.encoder.secondary", hardware = true, level = CodecProfileLevel.AVCLevel4)
        addEncoder("c2.small.avc.encoder", hardware = false, level = CodecProfileLevel.AVCLevel31)
        addEncoder("c2.android.avc.encoder", hardware = false, level = CodecProfileLevel.AVCLevel4)
        // Only the second and fourth encoders reach 1920x1080. The hardware c2.qti one is expected
        // to be passed over although it fits, leaving the software c2.android encoder at 30 fps
        // and 7.2 Mbps.
        val codec = encode(ResilientVideoEncoderFactory(context), 1920, 1080, 30f)
        assertEquals(listOf("c2.android.avc.encoder", 30f, 7_200_000), codec.summary())
    }
}
