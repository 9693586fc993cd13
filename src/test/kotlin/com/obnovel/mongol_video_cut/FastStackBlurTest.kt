/*
 * Checks fastStackBlur on small bitmaps: a radius below one returns the input object itself, a
 * single white pixel on black spreads with weights 1, 2, 1 across and then down, and a uniform
 * colour with partial alpha stays unchanged at radius 3. The blur leaves the source bitmap
 * untouched and keeps the size.
 */
package com.obnovel.mongol_video_cut

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** fastStackBlur in AndroidNleMedia3Composer.kt. */
@RunWith(RobolectricTestRunner::class)
class FastStackBlurTest {
    private fun bitmap(width: Int, height: Int, color: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * All pixels, row by row.
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    @Test
    fun radiusBelowOneReturnsTheSameBitmap() {
        val source = bitmap(3, 3, Color.RED)
        assertSame(source, fastStackBlur(source, 0))
    }

    @Test
    fun brightPixelSpreadsToItsNeighboursByTriangleWeights() {
        val source = bitmap(5, 5, Color.BLACK).apply { setPixel(2, 2, Color.WHITE) }
        val blurred = fastStackBlur(source, 1).pixels()
        // Weights 1, 2, 1 (sum 4) across, then down: 255 * 2 / 4 = 127 across, 127 * 2 / 4 = 63 at the centre.
        val expected = listOf(0, 0, 0, 0, 0, 0, 15, 31, 15, 0, 0, 31, 63, 31, 0, 0, 15, 31, 15, 0, 0, 0, 0, 0, 0)
        // Corners take the outer weight both ways: 255 * 1 / 4 = 63 across, then 63 * 1 / 4 = 15
        // down.
        assertEquals(expected, blurred.map { Color.red(it) })
        assertEquals(expected, blurred.map { Color.blue(it) })
        assertTrue(blurred.all { Color.alpha(it) == 255 })
        // The source keeps its pixels, so the result is a new bitmap.
        assertEquals(Color.WHITE, source.getPixel(2, 2))
        assertEquals(Color.BLACK, source.getPixel(1, 2))
    }

    @Test
    fun uniformBitmapStaysUniform() {
        val colour = Color.argb(128, 51, 102, 153)
        val blurred = fastStackBlur(bitmap(7, 4, colour), 3)
        assertEquals(listOf(7, 4), listOf(blurred.width, blurred.height))
        assertTrue(blurred.pixels().all { it == colour })
    }
}
