/*
 * Scales 16-bit integer or float PCM audio by a fixed gain multiplied by a linear fade-in ramp and
 * a linear fade-out ramp, working as an AudioProcessor in a Media3 pipeline. configure must run
 * before queueInput, because it records the format whose sample rate and channel count drive the
 * timing. Each queueInput call turns one whole input buffer into one output buffer, and getOutput
 * hands that buffer over once. A frame counter carried across calls gives each frame's time from
 * the start of the stream, and flush rewinds it to zero.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AndroidNleVolumeProcessor(
    private val baseVolume: Float,
    private val fadeInUs: Long = 0L,
    private val fadeOutUs: Long = 0L,
    private val durationUs: Long = 0L
) : AudioProcessor {

    private var inputFormat = AudioProcessor.AudioFormat.NOT_SET
    private var outputFormat = AudioProcessor.AudioFormat.NOT_SET
    private var isInputEnded = false

    private var outputBuffer: ByteBuffer = AudioProcessor.EMPTY_BUFFER
    private var processedFrames = 0L

    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only these two encodings are accepted, so the loop below needs only short and float
        // paths; the output format is the input format unchanged.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        inputFormat = inputAudioFormat
        outputFormat = inputAudioFormat
        return inputAudioFormat
    }

    override fun isActive(): Boolean {
        // A gain within 0.01 of unity with no fades counts as a passthrough, so the pipeline can
        // skip this processor; a fade-out set on its own also makes the processor active.
        return inputFormat != AudioProcessor.AudioFormat.NOT_SET &&
                (kotlin.math.abs(baseVolume - 1.0f) > 0.01f || fadeInUs > 0L || fadeOutUs > 0L)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.limit() - inputBuffer.position()
        if (remaining <= 0) return

        // Check output capacity
        var out = outputBuffer
        // The previous output buffer is reused when it is big enough; otherwise a direct buffer of
        // exactly the input size is allocated, since the gain changes sample values but not sample
        // width or count.
        if (out.capacity() < remaining) {
            out = ByteBuffer.allocateDirect(remaining).order(ByteOrder.nativeOrder())
        } else {
            out.clear()
        }

        val isFloat = inputFormat.encoding == C.ENCODING_PCM_FLOAT
        val shortInBuffer = if (!isFloat) inputBuffer.asShortBuffer() else null
        val shortOutBuffer = if (!isFloat) out.asShortBuffer() else null
        
        val floatInBuffer = if (isFloat) inputBuffer.asFloatBuffer() else null
        val floatOutBuffer = if (isFloat) out.asFloatBuffer() else null

        val sampleRate = inputFormat.sampleRate
        val channels = inputFormat.channelCount

        while (if (!isFloat) shortInBuffer!!.hasRemaining() else floatInBuffer!!.hasRemaining()) {
            // Calculate current playback microsecond time of this frame
            val currentTimeUs = (processedFrames * 1000000L) / sampleRate

            var vol = 1.0f
            // Fade-in takes priority when both ramps would apply. Example: with fadeInUs 1000000,
            // a frame at 250000 us gets a ramp of 0.25.
            if (fadeInUs > 0L && currentTimeUs < fadeInUs) {
                vol = currentTimeUs.toFloat() / fadeInUs.toFloat()
            } else if (fadeOutUs > 0L && durationUs > 0L && currentTimeUs > (durationUs - fadeOutUs)) {
                val remainingUs = durationUs - currentTimeUs
                vol = if (remainingUs <= 0L) 0.0f else remainingUs.toFloat() / fadeOutUs.toFloat()
            }

            val itemVolume = baseVolume * vol

            // The same gain is applied to every channel of the frame; the hasRemaining checks keep
            // a trailing partial frame from reading past the input.
            for (c in 0 until channels) {
                if (!isFloat) {
                    if (shortInBuffer!!.hasRemaining()) {
                        val sample = shortInBuffer.get()
                        // Products are clamped to the 16-bit range rather than wrapping: sample
                        // 30000 with gain 1.5 gives 45000, which is stored as 32767.
                        val multiplied = (sample * itemVolume).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        shortOutBuffer!!.put(multiplied.toShort())
                    }
                } else {
                    if (floatInBuffer!!.hasRemaining()) {
                        val sample = floatInBuffer.get()
                        val multiplied = (sample * itemVolume).coerceIn(-1.0f, 1.0f)
                        floatOutBuffer!!.put(multiplied)
                    }
                }
            }
            processedFrames++
        }

        // The input is marked fully consumed. The output window spans the same byte count as the
        // input, because the typed views wrote through out without moving its own position.
        inputBuffer.position(inputBuffer.limit())
        out.position(0)
        out.limit(remaining)
        outputBuffer = out
    }

    override fun queueEndOfStream() {
        isInputEnded = true
    }

    /**
     * Returns the processed buffer once; later calls return the empty buffer until queueInput runs
     * again.
     */
    override fun getOutput(): ByteBuffer {
        val out = outputBuffer
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        return out
    }

    override fun isEnded(): Boolean {
        // Ended only after end of stream was queued and getOutput has taken the last output.
        return isInputEnded && outputBuffer == AudioProcessor.EMPTY_BUFFER
    }

    override fun flush() {
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        isInputEnded = false
        // Resetting the frame count restarts the fade timeline at zero for the next input.
        processedFrames = 0L
    }

    override fun reset() {
        flush()
        inputFormat = AudioProcessor.AudioFormat.NOT_SET
        outputFormat = AudioProcessor.AudioFormat.NOT_SET
    }
}
