/*
 * Checks ResilientAudioCodec, which wraps a Codec and turns errors from a codec no longer in its
 * executing state into an empty end-of-stream output, and ResilientDecoderFactory, which builds
 * such wrapped codecs for audio decoding. A released StandInCodec and a Proxy throwing a wrapped
 * ExportException produce those errors; a codec that has signalled end of input throws a different
 * IllegalStateException, which must reach the caller.
 */
package com.obnovel.mongol_video_cut

import android.media.MediaCodec
import androidx.media3.common.Format
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.transformer.Codec
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.StandInCodec
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ResilientAudioCodec and ResilientDecoderFactory. */
@RunWith(RobolectricTestRunner::class)
class ResilientCodecsTest {
    /**
     * A format that carries nothing but the AAC sample MIME type.
     */
    private val aac = Format.Builder().setSampleMimeType("audio/mp4a-latm").build()

    @Test
    fun releasedStateErrorsBecomeEndOfStream() {
        val delegate = StandInCodec("aac", aac, aac, null).apply { release() }
        val codec = ResilientAudioCodec(delegate)
        // On a released delegate the wrapper reports an empty buffer flagged end of stream and
        // refuses input; it counts as ended only once that buffer is released, after which it has
        // no output buffer.
        assertEquals(0, codec.outputBuffer!!.remaining())
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, codec.outputBufferInfo!!.flags)
        assertFalse(codec.maybeDequeueInputBuffer(DecoderInputBuffer(0)))
        assertFalse(codec.isEnded)
        codec.releaseOutputBuffer(false)
        assertTrue(codec.isEnded)
        assertNull(codec.outputBuffer)
    }

    @Test
    fun releasedStateIsFoundInTheCauseChain() {
        val error = ExportException.createForCodec(
            IllegalStateException("getOutputBufferInfo is not in executing state"), ExportException.ERROR_CODE_DECODING_FAILED, "x"
        )
        // Every Codec method throws the same ExportException, whose cause carries the wording the
        // wrapper looks for.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Codec::class.java)) { _, _, _ -> throw error } as Codec
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, ResilientAudioCodec(delegate).outputBufferInfo!!.flags)
    }

    @Test
    fun otherErrorsPassThrough() {
        val delegate = StandInCodec("aac", aac, aac, null).apply { signalEndOfInputStream() }
        val codec = ResilientAudioCodec(delegate)
        // The stand-in refuses input after end of stream with an IllegalStateException of other wording.
        assertThrows(IllegalStateException::class.java) { codec.queueInputBuffer(DecoderInputBuffer(0)) }
        // The passed-through error leaves no output buffer or info, rather than an end-of-stream
        // buffer.
        assertNull(codec.outputBuffer)
        assertNull(codec.outputBufferInfo)
    }

    @Test
    fun audioDecoderInputSizeIsRaisedTo64KiB() {
        val factory = ResilientDecoderFactory(RuntimeEnvironment.getApplication())
        fun inputSize(maxInputSize: Int): Int {
            // A max input size that is unset or below 65536 is raised to 65536; a larger one is
            // kept.
            val codec = factory.createForAudioDecoding(aac.buildUpon().setMaxInputSize(maxInputSize).build(), null)
            assertTrue(codec is ResilientAudioCodec)
            return codec.configurationFormat.maxInputSize
        }
        assertEquals(65536, inputSize(Format.NO_VALUE))
        assertEquals(65536, inputSize(4096))
        assertEquals(100_000, inputSize(100_000))
    }
}
