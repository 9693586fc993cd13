/*
 * Checks, with files really decoded, that SafeMedia3BitmapLoader gives a 16x16 black bitmap when a
 * file is missing or cannot be decoded, and that it scales a large photo down. assertBlackFallback
 * loads a URI, waits on the future, and checks the size and two opposite corner pixels.
 */
package com.obnovel.mongol_video_cut

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

// Real decoding: the legacy graphics shadows make up a bitmap from any bytes.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class SafeMedia3BitmapLoaderTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun assertBlackFallback(uri: Uri) {
        // get() blocks and throws if the future failed, so these tests pass only when a failed
        // load resolves to a bitmap instead of an error.
        val bitmap = SafeMedia3BitmapLoader(context).loadBitmap(uri).get()
        assertEquals(listOf(16, 16), listOf(bitmap.width, bitmap.height))
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0))
        assertEquals(Color.BLACK, bitmap.getPixel(15, 15))
    }

    @Test
    fun missingFileGivesTheBlackFallback() {
        assertBlackFallback(Uri.fromFile(File(context.cacheDir, "missing.png")))
    }

    @Test
    fun undecodableFileGivesTheBlackFallback() {
        // The file exists but holds plain text, which keeps this case apart from the missing-file
        // one.
        val file = File(context.cacheDir, "broken.png").apply { writeText("not an image") }
        assertBlackFallback(Uri.fromFile(file))
    }

    @Test
    fun largePhotoIsSampledWithinTheBound() {
        val file = File(context.cacheDir, "large.jpg")
        val photo = Bitmap.createBitmap(8000, 6000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        photo.recycle()
        val bitmap = SafeMedia3BitmapLoader(context).loadBitmap(Uri.fromFile(file)).get()
        // 8000x6000 comes back as 2000x1500, a quarter on each side, which keeps the 4:3 ratio.
        assertEquals(listOf(2000, 1500), listOf(bitmap.width, bitmap.height))
    }
}
