/*
 * Feeds 16-bit and float PCM through AndroidNleVolumeProcessor and checks the gain it applies: a
 * fixed volume, a linear fade in from the start, a fade out to the end of a given duration,
 * saturation instead of wraparound, and fades starting over after flush. The processor helper
 * configures a 4 Hz format so each frame lasts 250 ms and the fade steps are easy to read; run
 * queues samples and returns what getOutput yields.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidNleVolumeProcessorTest {
    // 4 frames a second, so frame n plays at n * 250 ms.
    private fun processor(volume: Float, fadeInUs: Long = 0, fadeOutUs: Long = 0, durationUs: Long = 0, channels: Int = 1) =
        AndroidNleVolumeProcessor(volume, fadeInUs, fadeOutUs, durationUs).apply {
            configure(AudioFormat(4, channels, C.ENCODING_PCM_16BIT))
        }

    private fun AndroidNleVolumeProcessor.run(vararg samples: Short): List<Short> {
        val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        input.asShortBuffer().put(samples)
        queueInput(input)
        val out = getOutput().asShortBuffer()
        return List(out.remaining()) { out.get() }
    }

    @Test
    fun fadeInRampsTheGainPerFrameFromZero() {
        val p = processor(1f, fadeInUs = 1_000_000, channels = 2)
        // Both channels of a frame share one gain; frames at 0, 250 and 500 ms of a 1 s fade get
        // 0, 0.25 and 0.5, and the second call continues at 750 ms and 1000 ms, so the frame count
        // carries over between calls.
        assertEquals(listOf<Short>(0, 0, 250, 250, 500, 500), p.run(1000, 1000, 1000, 1000, 1000, 1000))
        assertEquals(listOf<Short>(750, 750, 1000, 1000), p.run(1000, 1000, 1000, 1000))
    }

    @Test
    fun fadeOutRampsTheGainDownToZeroAtTheEnd() {
        val p = processor(1f, fadeOutUs = 500_000, durationUs = 1_000_000)
        // The 500 ms fade out ends at 1 s: frames at 0, 250 and 500 ms keep full gain, 750 ms gets
        // 0.5, and 1000 ms gets 0.
        assertEquals(listOf<Short>(1000, 1000, 1000, 500, 0), p.run(1000, 1000, 1000, 1000, 1000))
    }

    @Test
    fun flushRestartsTheFades() {
        val p = processor(1f, fadeInUs = 1_000_000)
        p.run(1000, 1000, 1000)
        p.flush()
        // After flush the frame count starts again from 0, so the gain goes 0, then 0.25.
        assertEquals(listOf<Short>(0, 250), p.run(1000, 1000))
    }

    @Test
    fun gainAboveOneSaturatesInsteadOfWrapping() {
        // Doubling 20000 and -20000 is held at the 16-bit limits 32767 and -32768.
        assertEquals(listOf<Short>(32767, -32768, 2000), processor(2f).run(20000, -20000, 1000))
    }

    @Test
    fun floatSamplesAreScaledAndClampedToUnitRange() {
        val p = AndroidNleVolumeProcessor(2f)
        p.configure(AudioFormat(4, 1, C.ENCODING_PCM_FLOAT))
        val input = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder())
        input.asFloatBuffer().put(floatArrayOf(0.25f, 0.75f, -0.75f))
        p.queueInput(input)
        val out = p.getOutput().asFloatBuffer()
        // 0.75 and -0.75 doubled are 1.5 and -1.5, held at 1 and -1.
        assertArrayEquals(floatArrayOf(0.5f, 1f, -1f), FloatArray(out.remaining()) { out.get() }, 0f)
    }

    @Test
    fun activeOnlyWhenConfiguredAndChangingTheSound() {
        // Unconfigured means inactive, as does a volume as close to 1 as 1.005 with no fades; any
        // fade, even one of 1 µs, makes it active.
        assertEquals(false, AndroidNleVolumeProcessor(0.5f).isActive)
        assertEquals(false, processor(1.005f).isActive)
        assertEquals(true, processor(0.5f).isActive)
        assertEquals(true, processor(1f, fadeInUs = 1).isActive)
    }
}
