/*
 * Converts each queued chunk in one pass into a single pending 16-bit buffer, which getOutput
 * hands over once and then clears. configure must run first, because the encoding it records picks
 * both the output size and the conversion loop. isEnded becomes true only after queueEndOfStream
 * and once the pending buffer has been taken; flush drops pending output, and reset also forgets
 * the formats.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts 8-bit, 24-bit, 32-bit and float PCM input to 16-bit PCM.
 * 16-bit input passes through unchanged (the processor stays inactive).
 */
internal class AndroidNlePcm16Converter : AudioProcessor {
    private var inputFormat = AudioProcessor.AudioFormat.NOT_SET
    private var outputFormat = AudioProcessor.AudioFormat.NOT_SET
    private var active = false
    private var inputEnded = false
    private var buffer: ByteBuffer = AudioProcessor.EMPTY_BUFFER

    override fun configure(
        inputAudioFormat: AudioProcessor.AudioFormat,
    ): AudioProcessor.AudioFormat {
        // Any encoding outside these five is rejected with UnhandledAudioFormatException; when
        // converting, only the encoding changes, while sample rate and channel count carry over.
        return when (inputAudioFormat.encoding) {
            C.ENCODING_PCM_16BIT,
            C.ENCODING_PCM_24BIT,
            C.ENCODING_PCM_8BIT,
            C.ENCODING_PCM_FLOAT,
            C.ENCODING_PCM_32BIT -> {
                inputFormat = inputAudioFormat
                active = inputAudioFormat.encoding != C.ENCODING_PCM_16BIT
                outputFormat = if (active) {
                    AudioProcessor.AudioFormat(
                        inputAudioFormat.sampleRate,
                        inputAudioFormat.channelCount,
                        C.ENCODING_PCM_16BIT,
                    )
                } else {
                    inputAudioFormat
                }
                outputFormat
            }
            else -> throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
    }

    override fun isActive(): Boolean = active

    override fun queueInput(inputBuffer: ByteBuffer) {
        val start = inputBuffer.position()
        val limit = inputBuffer.limit()
        val inputSize = limit - start
        if (inputSize <= 0) return

        // Reads use absolute offsets from start on a duplicate, so only the explicit position call
        // below moves the caller's buffer; native order governs getFloat and getInt.
        val input = inputBuffer.duplicate().order(ByteOrder.nativeOrder())
        // Two output bytes per input sample: for example, 300 bytes of 24-bit input are 100
        // samples and give 200 bytes, while 100 bytes of 8-bit input also give 200.
        val outputSize = when (inputFormat.encoding) {
            C.ENCODING_PCM_8BIT -> inputSize
            C.ENCODING_PCM_24BIT -> inputSize / 3
            C.ENCODING_PCM_FLOAT,
            C.ENCODING_PCM_32BIT -> inputSize / 4
            else -> inputSize / 2
        } * 2
        val output = if (buffer === AudioProcessor.EMPTY_BUFFER || buffer.capacity() < outputSize) {
            ByteBuffer.allocateDirect(outputSize).order(ByteOrder.nativeOrder())
        } else {
            buffer.apply { clear() }
        }

        when (inputFormat.encoding) {
            C.ENCODING_PCM_8BIT -> {
                for (i in 0 until inputSize) {
                    // 8-bit PCM is unsigned around 128: byte 0xFF gives 127 shl 8 = 32512, and
                    // 0x00 gives -128 shl 8 = -32768.
                    val sample = (input.get(start + i).toInt() and 0xFF) - 128
                    output.putShort((sample shl 8).toShort())
                }
            }
            C.ENCODING_PCM_FLOAT -> {
                for (frame in 0 until inputSize / 4) {
                    val value = input.getFloat(start + frame * 4)
                        .coerceIn(-1.0f, 1.0f)
                    // After clamping, 0.5 becomes 16383 (16383.5 truncated) and 1.0 becomes 32767,
                    // so the cast cannot overflow.
                    output.putShort((value * Short.MAX_VALUE).toInt().toShort())
                }
            }
            C.ENCODING_PCM_24BIT -> {
                // Keep the two most significant bytes of each little-endian sample.
                for (frame in 0 until inputSize / 3) {
                    val offset = start + frame * 3
                    val low = input.get(offset + 1).toInt() and 0xFF
                    // toInt sign-extends the top byte and toShort keeps the low 16 bits, so bytes
                    // 0x00 0x34 0x12 yield 0x1234.
                    output.putShort(((input.get(offset + 2).toInt() shl 8) or low).toShort())
                }
            }
            C.ENCODING_PCM_32BIT -> {
                for (frame in 0 until inputSize / 4) {
                    // The arithmetic shift keeps the upper half with its sign; for example,
                    // 0x7FFF0000 becomes 0x7FFF.
                    output.putShort((input.getInt(start + frame * 4) shr 16).toShort())
                }
            }
        }

        inputBuffer.position(limit)
        // Flipping makes the written bytes readable from position zero.
        output.flip()
        buffer = output
    }

    override fun queueEndOfStream() {
        inputEnded = true
    }

    override fun getOutput(): ByteBuffer {
        val output = buffer
        buffer = AudioProcessor.EMPTY_BUFFER
        return output
    }

    override fun isEnded(): Boolean = inputEnded && buffer === AudioProcessor.EMPTY_BUFFER

    override fun flush() {
        buffer = AudioProcessor.EMPTY_BUFFER
        inputEnded = false
    }

    override fun reset() {
        flush()
        inputFormat = AudioProcessor.AudioFormat.NOT_SET
        outputFormat = AudioProcessor.AudioFormat.NOT_SET
        active = false
    }
}
