/*
 * Supplies bitmaps to Media3 from raw bytes or from file and content URIs, with all reading and
 * decoding done one job at a time on a private background thread. Both entry points feed
 * decodeBytesResilient. It picks a power-of-two sample size from a bounds-only pass, tries
 * BitmapFactory in two pixel formats, then ImageDecoder, and applies EXIF rotation unless
 * ImageDecoder already did. Read and decode failures are logged and replaced by a small black
 * bitmap instead of failing the future.
 */
package com.obnovel.mongol_video_cut

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.media3.common.util.BitmapLoader

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/**
 * A Media3 BitmapLoader implementation that limits memory use by:
 * 1. Decoding bitmaps on a background thread with a single thread executor (no concurrent decodes).
 * 2. Downsampling very large images to bounded dimensions while decoding.
 * 3. Decoding as ARGB_8888, falling back to RGB_565 and then ImageDecoder on API 28+.
 * If everything fails, a small black bitmap is returned instead.
 */
@OptIn(androidx.media3.common.util.UnstableApi::class)
internal class SafeMedia3BitmapLoader(context: Context) : BitmapLoader {

    private val appContext = context.applicationContext
    /**
     * A single worker means queued loads run one after another in submission order, so two large
     * decodes never hold memory at once.
     */
    private val executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor())

    /**
     * The check is case-insensitive, so "IMAGE/PNG" is accepted too. An accepted type that cannot
     * be decoded still yields the fallback bitmap.
     */
    override fun supportsMimeType(mimeType: String): Boolean {
        // Any image/* MIME type is accepted
        return mimeType.lowercase().startsWith("image/")
    }

    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> {
        return executor.submit<Bitmap> { decodeBytesResilient(data, null) }
    }

    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        return executor.submit<Bitmap> {
            try {
                val bytes = when {
                    // A null, "file" or empty scheme is treated as a local path. If the URI has no
                    // path, its whole string is used as the path.
                    uri.scheme == null ||
                        uri.scheme?.lowercase() == ContentResolver.SCHEME_FILE ||
                        uri.scheme?.lowercase() == "" -> {
                        val path = uri.path ?: uri.toString()
                        val file = File(path)
                        if (file.exists()) {
                            file.readBytes()
                        } else {
                            null
                        }
                    }

                    else -> {
                        // Every other scheme, such as content URIs, is read through the
                        // ContentResolver. The full image is held in memory before decoding, and a
                        // null stream gives null bytes.
                        appContext.contentResolver.openInputStream(uri)?.use { input ->
                            input.readBytes()
                        }
                    }
                }
                if (bytes == null || bytes.isEmpty()) {
                    Log.w("SafeMedia3BitmapLoader", "Empty or missing image bytes for uri=$uri, using fallback bitmap")
                    return@submit createFallbackBlackBitmap()
                }
                decodeBytesResilient(bytes, uri)
            } catch (t: Throwable) {
                Log.w("SafeMedia3BitmapLoader", "Failed to load image uri=$uri, using fallback bitmap", t)
                createFallbackBlackBitmap()
            }
        }
    }

    private fun decodeBytesResilient(data: ByteArray, uri: Uri?): Bitmap {
        var bitmap: Bitmap? = null
        var alreadyOrientedBySdk = false
        try {
            // The bounds-only pass allocates no pixels. If the header can't be read, the
            // dimensions stay non-positive and no downsampling is applied.
            val decodeOpts = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(data, 0, data.size, decodeOpts)
            
            val photoWidth = decodeOpts.outWidth
            val photoHeight = decodeOpts.outHeight
            
            val MAX_SAFE_DIM = 3840 // 4K bounds
            var inSampleSize = 1
            if (photoWidth > MAX_SAFE_DIM || photoHeight > MAX_SAFE_DIM) {
                // Doubles until both sampled dimensions fit within 3840. For 8000x6000 this stops
                // at 4, giving 2000x1500; for 16000x12000 it stops at 8.
                while (photoWidth / inSampleSize > MAX_SAFE_DIM || photoHeight / inSampleSize > MAX_SAFE_DIM) {
                    inSampleSize *= 2
                }
            }
            
            val options = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            
            // An exception here is treated like a null result and leads to the RGB_565 attempt
            // below.
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
            } catch (t: Throwable) {
                // RGB_565 is tried below
            }
            
            if (bitmap == null) {
                try {
                    // Reuses the same sample size, and RGB_565 uses half the memory per pixel of
                    // ARGB_8888, with no alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                } catch (t: Throwable) {
                    // If still null, ImageDecoder is tried on API 28+
                }
            }

            // Reached only when both BitmapFactory attempts produced nothing.
            if (bitmap == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(data))
                    // The software allocator and mutable flag give an ordinary heap bitmap.
                    // Scaling here fits the long edge exactly: 8000x6000 gives a scale of 0.48 and
                    // a 3840x2880 target.
                    bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                        decoder.setMutableRequired(true)
                        val w = info.size.width
                        val h = info.size.height
                        if (w > MAX_SAFE_DIM || h > MAX_SAFE_DIM) {
                            val scale = MAX_SAFE_DIM.toFloat() / maxOf(w, h).toFloat()
                            val nw = maxOf(2, (w * scale).toInt())
                            val nh = maxOf(2, (h * scale).toInt())
                            decoder.setTargetSize(nw, nh)
                        }
                    }
                    // ImageDecoder already applies EXIF orientation, so this flag prevents
                    // rotating the image twice.
                    alreadyOrientedBySdk = true
                } catch (t: Throwable) {
                    bitmap = null
                }
            }
        } catch (t: Throwable) {
            Log.w("SafeMedia3BitmapLoader", "Error decoding bitmap (uri=$uri)", t)
        }

        if (bitmap == null) {
            Log.w("SafeMedia3BitmapLoader", "All decoders returned null for uri=$uri, returning safe fallback bitmap")
            return createFallbackBlackBitmap()
        }

        if (!alreadyOrientedBySdk) {
            // Orientation is read from the same byte array. Mirrored and transposed orientations
            // map to 0, so only pure rotations are corrected, and an unreadable EXIF block leaves
            // the image as decoded.
            val degrees = try {
                val exif = ExifInterface(data.inputStream())
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (e: Throwable) {
                0f
            }
            if (degrees != 0f) {
                try {
                    val matrix = Matrix().apply { postRotate(degrees) }
                    // The old bitmap is recycled only when a new one was returned. If rotation
                    // fails, for example from lack of memory, the unrotated bitmap is kept.
                    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    if (rotated != bitmap) {
                        bitmap.recycle()
                        bitmap = rotated
                    }
                } catch (t: Throwable) {
                    // fallback to unrotated
                }
            }
        }
        return bitmap
    }

    private fun createFallbackBlackBitmap(): Bitmap {
        // A new 16x16 bitmap is created on every call, so each caller receives its own instance.
        val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.BLACK)
        return bitmap
    }

}
