/*
 * Checks three global effects built from items of an effect track (type 5) read by
 * AndroidNleProjectParser: the RGB colour matrix, the mirror matrix transformation and the blur
 * shader's uniforms. Each effect item lasts 1000 ms. The inside and outside timestamps, in
 * microseconds, show that an item's window includes its start and excludes its end. Outside the
 * window each effect must give exactly the identity, or a zero blur radius.
 */
package com.obnovel.mongol_video_cut

import androidx.media3.common.util.GlProgram
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AndroidNleGlobalRgbMatrix, AndroidNleGlobalMatrixTransformation and the global blur shader program. */
@RunWith(RobolectricTestRunner::class)
class AndroidNleGlobalEffectsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A 4x4 identity matrix, the result expected where no effect applies.
     */
    private val identity = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

    // Each effect item runs from 1000 ms until just before 2000 ms.
    private val outside = listOf(999_999L, 2_000_000L)
    /**
     * 1_999_999 µs is the last microsecond before 2000 ms, so it is still inside the window.
     */
    private val inside = listOf(1_000_000L, 1_500_000L, 1_999_999L)

    /**
     * Builds one type 5 track whose item i starts at startTimeMs(i) ms, lasts 1000 ms and carries
     * the given effect JSON, then returns the parsed items.
     */
    private fun effects(vararg effects: String, startTimeMs: (Int) -> Int = { 1000 }) = AndroidNleProjectParser.parse(
        context,
        """{"tracks":[{"type":5,"items":[${effects.withIndex().joinToString(",") { (i, effect) ->
            """{"startTime":${startTimeMs(i)},"duration":1000,"effect":$effect}"""
        }}]}]}"""
    ).tracks[0].items

    @Test
    fun rgbMatrixBlendsGrayscaleByIntensityInsideTheWindow() {
        val matrix = AndroidNleGlobalRgbMatrix(effects("""{"type":"grayscale","intensity":0.5}"""))
        val half = floatArrayOf(0.6063f, 0.1063f, 0.1063f, 0f, 0.3576f, 0.8576f, 0.3576f, 0f, 0.0361f, 0.0361f, 0.5361f, 0f, 0f, 0f, 0f, 1f)
        // Inside the window the matrix only has to match to within 1e-5; outside it must equal the
        // identity exactly, so the effect has no trace left there.
        for (t in inside) assertArrayEquals("at $t", half, matrix.getMatrix(t, false), 1e-5f)
        for (t in outside) assertArrayEquals("at $t", identity, matrix.getMatrix(t, false), 0f)
    }

    @Test
    fun rgbMatrixBlendsNegativeByIntensity() {
        val matrix = AndroidNleGlobalRgbMatrix(effects("""{"type":"negative","intensity":0.5}"""))
        // At intensity 0.5 every colour weight is zero and the offset row holds 0.5, so every
        // input colour turns into the same mid grey (0.5, 0.5, 0.5).
        val flatGrey = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.5f, 0.5f, 0.5f, 1f)
        assertArrayEquals(flatGrey, matrix.getMatrix(1_500_000L, false), 1e-6f)
    }

    @Test
    fun matrixTransformationMirrorsInsideTheWindowOnly() {
        // The grayscale item is in the list too, but the expected point shows it adds nothing to
        // this geometric transformation.
        val transformation = AndroidNleGlobalMatrixTransformation(
            effects("""{"type":"mirror_h"}""", """{"type":"mirror_v"}""", """{"type":"grayscale"}""")
        )
        for (t in inside) {
            val point = floatArrayOf(0.5f, 0.25f)
            transformation.getMatrix(t).mapPoints(point)
            // mirror_h and mirror_v together negate both coordinates: (0.5, 0.25) becomes (-0.5,
            // -0.25).
            assertArrayEquals("at $t", floatArrayOf(-0.5f, -0.25f), point, 1e-6f)
        }
        for (t in outside) assertEquals("at $t", true, transformation.getMatrix(t).isIdentity)

        // Two mirror_h items back to back (1000-2000 ms and 2000-3000 ms) mirror each frame once.
        val backToBack = AndroidNleGlobalMatrixTransformation(
            effects("""{"type":"mirror_h"}""", """{"type":"mirror_h"}""") { 1000 + it * 1000 }
        )
        // 2_000_000 µs is the end of the first item and the start of the second, so only the
        // second applies there; x is negated exactly once and not flipped back.
        for (t in listOf(1_900_000L, 2_000_000L, 2_100_000L)) {
            val point = floatArrayOf(0.5f, 0.25f)
            backToBack.getMatrix(t).mapPoints(point)
            assertArrayEquals("at $t", floatArrayOf(-0.5f, 0.25f), point, 1e-6f)
        }
        // At 3000 ms the second window has ended as well, so the transformation is the identity
        // again.
        assertEquals(true, backToBack.getMatrix(3_000_000L).isIdentity)
    }

    @Test
    fun blurRadiusUniformFollowsIntensityInsideTheWindow() {
        val program = AndroidNleGlobalBlurEffect(effects("""{"type":"blur","intensity":0.5}"""), 1000L, 1.0)
            .toGlShaderProgram(context, false) as AndroidNleGlobalBlurShaderProgram
        val glProgram = AndroidNleGlobalBlurShaderProgram::class.java.getDeclaredField("glProgram")
            .apply { isAccessible = true }.get(program) as GlProgram
        // configure(200, 100) sets uTexelSize to one texel, 1/200 and 1/100, which is 0.005 and
        // 0.01.
        program.configure(200, 100)
        for (t in inside) {
            // drawFrame sets the uniforms for time t, and the private glProgram is read by
            // reflection to check them.
            program.drawFrame(1, t)
            assertEquals("at $t", 10f, glProgram.getFloatUniform("uRadius"), 0f)
        }
        assertArrayEquals(floatArrayOf(0.005f, 0.01f), glProgram.getFloatsUniform("uTexelSize"), 0f)
        for (t in outside) {
            program.drawFrame(1, t)
            assertEquals("at $t", 0f, glProgram.getFloatUniform("uRadius"), 0f)
        }
    }
}
