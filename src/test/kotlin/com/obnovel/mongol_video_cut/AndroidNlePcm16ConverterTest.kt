/*
 * Checks AndroidNlePcm16Converter. configure() reports 16-bit output at the input's rate and
 * channel count, and the converter is active for 8-bit, 24-bit, 32-bit and float input. 16-bit
 * input passes through inactive, and other encodings are rejected. convert() configures a 48 kHz
 * stereo converter, queues one direct buffer in native byte order and reads the output back as
 * shorts.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidNlePcm16ConverterTest {
    private fun convert(encoding: Int, bytes: Int, fill: (ByteBuffer) -> Unit): List<Short> {
        val converter = AndroidNlePcm16Converter()
        assertEquals(AudioFormat(48000, 2, C.ENCODING_PCM_16BIT), converter.configure(AudioFormat(48000, 2, encoding)))
        assertTrue(converter.isActive)
        val input = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
        fill(input)
        input.flip()
        converter.queueInput(input)
        // queueInput must consume the whole buffer in one call.
        assertEquals(bytes, input.position())
        val out = converter.getOutput().asShortBuffer()
        return List(out.remaining()) { out.get() }
    }

    @Test
    fun unsigned8BitIsRecentredAndWidened() {
        // Unsigned bytes 0, 128 and 255 are recentred by 128 and shifted left by 8: 0 becomes
        // -32768, 128 becomes 0, and 255 becomes 127 x 256, which is 32512.
        assertEquals(listOf<Short>(-32768, 0, 32512), convert(C.ENCODING_PCM_8BIT, 3) { it.put(byteArrayOf(0, -128, -1)) })
    }

    @Test
    fun littleEndian24BitKeepsTheTopTwoBytes() {
        // 0x123456, -1 and -0x800000, each as three little-endian bytes.
        val bytes = byteArrayOf(0x56, 0x34, 0x12, -1, -1, -1, 0, 0, -128)
        // 0x123456 keeps 0x1234 and drops the low byte 0x56; -1 stays -1 and -0x800000 becomes
        // -32768.
        assertEquals(listOf<Short>(0x1234, -1, -32768), convert(C.ENCODING_PCM_24BIT, 9) { it.put(bytes) })
    }

    @Test
    fun thirtyTwoBitKeepsTheTopSixteenBits() {
        // 0x12345678 keeps 0x1234; Int.MIN_VALUE keeps 0x8000, which is -32768.
        assertEquals(listOf<Short>(0x1234, -32768), convert(C.ENCODING_PCM_32BIT, 8) { it.putInt(0x12345678).putInt(Int.MIN_VALUE) })
    }

    @Test
    fun floatIsScaledAndClamped() {
        // 0.5 x 32767 = 16383.5 is truncated to 16383, 1.5 is clamped to 32767, and -1 gives
        // -32767, not -32768, so the scale is 32767.
        assertEquals(listOf<Short>(16383, 32767, -32767), convert(C.ENCODING_PCM_FLOAT, 12) { it.putFloat(0.5f).putFloat(1.5f).putFloat(-1f) })
    }

    @Test
    fun sixteenBitPassesThroughInactive() {
        val converter = AndroidNlePcm16Converter()
        val format = AudioFormat(44100, 1, C.ENCODING_PCM_16BIT)
        assertEquals(format, converter.configure(format))
        assertFalse(converter.isActive)
    }

    @Test
    fun otherEncodingsAreRejected() {
        assertThrows(UnhandledAudioFormatException::class.java) {
            // An encoding outside those the converter handles makes configure throw
            // UnhandledAudioFormatException.
            AndroidNlePcm16Converter().configure(AudioFormat(44100, 1, 5))
        }
    }
}
