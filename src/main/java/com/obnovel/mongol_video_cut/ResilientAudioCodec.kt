/*
 * Wraps a Media3 transformer audio decoder Codec so that an IllegalStateException signalling a
 * released or non-executing MediaCodec ends the stream instead of failing it. Calls forward to the
 * delegate until one of them throws such an exception or release is called. From then on the
 * isReleasedOrEnded flag turns input calls into no-ops and makes output calls report a zero-length
 * end-of-stream buffer. The first releaseOutputBuffer after that sets eosReported, so isEnded
 * becomes true. Any other exception passes through unchanged.
 */
package com.obnovel.mongol_video_cut

import android.media.MediaCodec
import android.util.Log
import android.view.Surface
import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.transformer.Codec
import java.nio.ByteBuffer

@OptIn(UnstableApi::class)
internal class ResilientAudioCodec(
    private val delegate: Codec
) : Codec {
    /**
     * Zero-capacity buffer returned as the final output once the delegate is unusable, so the
     * caller reads no samples from it.
     */
    private val eosBuffer = ByteBuffer.allocateDirect(0)
    /**
     * Set once the caller has released the synthetic end-of-stream buffer; after that
     * getOutputBuffer returns null.
     */
    private var eosReported = false
    private var isReleasedOrEnded = false

    override fun getConfigurationFormat(): Format = delegate.configurationFormat

    override fun getName(): String = delegate.name

    override fun getInputSurface(): Surface = delegate.inputSurface

    @Suppress("DEPRECATION")
    override fun getMaxPendingFrameCount(): Int = delegate.maxPendingFrameCount

    /**
     * Walks the whole cause chain, so a matching IllegalStateException wrapped inside another
     * exception still counts. Messages are compared case-insensitively, and a null message never
     * matches.
     */
    private fun isReleasedStateException(e: Throwable?): Boolean {
        var cur: Throwable? = e
        while (cur != null) {
            if (cur is IllegalStateException) {
                val msg = cur.message ?: ""
                if (msg.contains("Released state", ignoreCase = true) ||
                    msg.contains("only valid in executing state", ignoreCase = true) ||
                    msg.contains("not in executing state", ignoreCase = true)
                ) {
                    return true
                }
            }
            cur = cur.cause
        }
        return false
    }

    override fun maybeDequeueInputBuffer(buffer: DecoderInputBuffer): Boolean {
        // Returning false tells the caller that no input buffer is available, so it stops feeding
        // input once the decoder is gone.
        if (isReleasedOrEnded) {
            return false
        }
        return try {
            delegate.maybeDequeueInputBuffer(buffer)
        } catch (e: Exception) {
            if (isReleasedStateException(e)) {
                Log.w("ResilientAudioCodec", "Audio decoder input dequeue encountered Released state: ${e.message}")
                isReleasedOrEnded = true
                false
            } else {
                throw e
            }
        }
    }

    override fun queueInputBuffer(buffer: DecoderInputBuffer) {
        if (isReleasedOrEnded) {
            return
        }
        // A buffer queued to a released decoder is dropped silently; the stream then ends through
        // the output path.
        try {
            delegate.queueInputBuffer(buffer)
        } catch (e: Exception) {
            if (isReleasedStateException(e)) {
                Log.w("ResilientAudioCodec", "Audio decoder queueInputBuffer encountered Released state: ${e.message}")
                isReleasedOrEnded = true
            } else {
                throw e
            }
        }
    }

    override fun signalEndOfInputStream() {
        if (isReleasedOrEnded) {
            return
        }
        try {
            delegate.signalEndOfInputStream()
        } catch (e: Exception) {
            if (isReleasedStateException(e)) {
                isReleasedOrEnded = true
            } else {
                throw e
            }
        }
    }

    override fun getInputFormat(): Format = delegate.inputFormat

    override fun getOutputFormat(): Format? = delegate.outputFormat

    override fun getOutputBuffer(): ByteBuffer? {
        if (isReleasedOrEnded) {
            // Exactly one empty buffer is offered after failure; once releaseOutputBuffer marks it
            // as reported, null means there is no more output.
            return if (!eosReported) eosBuffer else null
        }
        return try {
            delegate.outputBuffer
        } catch (e: Exception) {
            if (isReleasedStateException(e)) {
                Log.w("ResilientAudioCodec", "Audio decoder getOutputBuffer encountered Released state, treating as EOS: ${e.message}")
                isReleasedOrEnded = true
                if (!eosReported) eosBuffer else null
            } else {
                throw e
            }
        }
    }

    override fun getOutputBufferInfo(): MediaCodec.BufferInfo? {
        if (isReleasedOrEnded) {
            // This synthetic info pairs with the empty buffer: size 0 plus the end-of-stream flag
            // let the caller finish the stream instead of waiting for more data.
            return MediaCodec.BufferInfo().apply {
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM
                size = 0
                offset = 0
                presentationTimeUs = 0L
            }
        }
        return try {
            delegate.outputBufferInfo
        } catch (e: Exception) {
            if (isReleasedStateException(e)) {
                Log.w("ResilientAudioCodec", "Audio decoder getOutputBufferInfo encountered Released state, reporting EOS: ${e.message}")
                isReleasedOrEnded = true
                MediaCodec.BufferInfo().apply {
                    flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    size = 0
                    offset = 0
                    presentationTimeUs = 0L
                }
            } else {
                throw e
            }
        }
    }

    override fun releaseOutputBuffer(render: Boolean) {
        // Releasing the synthetic buffer only records that end of stream was delivered; the
        // delegate is never called again.
        if (isReleasedOrEnded) {
            eosReported = true
            return
        }
        try {
            delegate.releaseOutputBuffer(render)
        } catch (e: Exception) {
            if (isReleasedStateException(e)) {
                isReleasedOrEnded = true
                eosReported = true
            } else {
                throw e
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun releaseOutputBuffer(renderPresentationTimeUs: Long) {
        if (isReleasedOrEnded) {
            eosReported = true
            return
        }
        try {
            delegate.releaseOutputBuffer(renderPresentationTimeUs)
        } catch (e: Exception) {
            if (isReleasedStateException(e)) {
                isReleasedOrEnded = true
                eosReported = true
            } else {
                throw e
            }
        }
    }

    override fun isEnded(): Boolean {
        // When the delegate is unusable, this waits until the synthetic end-of-stream buffer has
        // been released, so the caller receives that buffer before the codec reports ended.
        return (isReleasedOrEnded && eosReported) || delegate.isEnded
    }

    /**
     * The flags are set first, so any later call on this wrapper takes the ended path. Exceptions
     * from releasing the delegate are swallowed, so releasing twice, or after the delegate failed,
     * does not throw.
     */
    override fun release() {
        isReleasedOrEnded = true
        eosReported = true
        try {
            delegate.release()
        } catch (e: Exception) {
            // Ignore
        }
    }
}
