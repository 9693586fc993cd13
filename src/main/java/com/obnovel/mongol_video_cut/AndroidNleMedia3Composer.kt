/*
 * Turns a parsed project into a Media3 Composition at a chosen output size and frame rate.
 * buildCompositionResult first sizes the canvas. It then collects the effect-track items and the
 * sorted text, sticker and subtitle overlays. Next it builds one sequence per visible layer
 * through timelineSequence, which pads each track's timeline with gaps. Every clip gets the same
 * chain of effects: its own transform and opacity, the global effects, a fit to the output size,
 * and, on the main track only, the overlays. Keyframed values are read per frame through
 * interpolateKeyframes, and the blur canvas runs fastStackBlur on a downscaled first frame.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.opengl.GLES20
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.GlEffect
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.OverlaySettings
import androidx.media3.effect.Presentation
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Builds the Media3 composition that the preview player and the exporter play from a parsed project.
 * Sequences are listed top first, as Media3's compositor draws the first sequence on top: the PIP
 * tracks (the last track highest), the main video track, the canvas background, then the audio
 * tracks. Times handed to the effects are timeline times, so keyframe times count from the item's
 * startTimeMs.
 */
@androidx.annotation.OptIn(UnstableApi::class)
object AndroidNleMedia3Composer {

    /**
     * hasAudio is true when at least one video or PIP clip keeps its audio, or at least one
     * unmuted AUDIO track with items yields a sequence.
     */
    data class CompositionResult(val composition: Composition, val hasAudio: Boolean)

    /**
     * Monitor width in pixels, used when the project gives none; dx, dy and item widths are
     * measured in monitor pixels.
     */
    private const val DEFAULT_MONITOR_WIDTH = 360.0
    /**
     * Frames per second at which an image-sequence folder advances in AndroidNleBitmapOverlay.
     */
    private const val SEQUENCE_FRAME_RATE = 30

    /**
     * Drops hasAudio and builds with a null resolution, which gives a 1080 short side, at 30 fps.
     */
    fun buildComposition(context: Context, project: AndroidNleProject): Composition =
        buildCompositionResult(context, project, null, 30).composition

    /**
     * fps sets the frame rate of image clips and of the canvas image only; video clips are not
     * given a frame rate here.
     */
    fun buildCompositionResult(
        context: Context,
        project: AndroidNleProject,
        resolution: String?,
        fps: Int,
    ): CompositionResult {
        // Computed first because every transformation, overlay and Presentation below uses it,
        // e.g. resolution "720p" with canvasRatio "9:16" gives 720 x 1280.
        val (width, height) = computeTargetDimensions(context, project, resolution)
        // Converts monitor pixels to output pixels: with 360 and a 1080-wide output, one monitor
        // pixel is three output pixels.
        val monitorWidth = project.monitorWidth ?: DEFAULT_MONITOR_WIDTH
        // Items of all EFFECT tracks, merged into one list; every clip receives this same list
        // together with its own startTimeMs and speed.
        val effectItems = project.tracks.filter { it.type == AndroidNleTrackType.EFFECT }.flatMap { it.items }
        // Overlays are drawn bottom to top in this order.
        val overlays = project.tracks
            .filter {
                // Items of these four track types are sorted by zIndex, then type rank, then
                // startTimeMs; sortedWith is stable, so full ties keep track order.
                it.type == AndroidNleTrackType.TEXT || it.type == AndroidNleTrackType.STICKER ||
                    it.type == AndroidNleTrackType.SUBTITLE_HORIZONTAL || it.type == AndroidNleTrackType.SUBTITLE_VERTICAL
            }
            .flatMap { it.items }
            .sortedWith(ThenByStartTime(ThenByItemTypeRank(ItemZIndexComparator())))
            .map { AndroidNleBitmapOverlay(it, width, height, monitorWidth) }

        // Set by the clip builder whenever a clip keeps its audio, and by the audio tracks below.
        var hasAudio = false
        // An empty track gives no sequence rather than an empty one; items are placed by start
        // time, with gaps.
        fun videoSequence(track: AndroidNleTrack, trackOverlays: List<AndroidNleBitmapOverlay>): EditedMediaItemSequence? {
            if (track.items.isEmpty()) return null
            return timelineSequence(track.items, ItemStartTimeComparator()) { item ->
                buildEditedMediaItemForClip(item, track.isMuted, fps, width, height, monitorWidth, effectItems, trackOverlays)
                    .also { if (!it.removeAudio) hasAudio = true }
            }
        }

        val sequences = mutableListOf<EditedMediaItemSequence>()
        // reversed() puts the last PIP track first, so it is drawn highest; PIP clips get no
        // overlays.
        project.tracks.filter { it.type == AndroidNleTrackType.PIP }.reversed()
            .forEach { track -> videoSequence(track, emptyList())?.let { sequences += it } }
        // The overlays go on the main track alone, so that each is drawn once.
        project.tracks.firstOrNull { it.type == AndroidNleTrackType.VIDEO }
            ?.let { track -> videoSequence(track, overlays)?.let { sequences += it } }
        // Null for a black colour canvas or a project with no length, in which case nothing sits
        // under the main track.
        buildBackgroundSequence(context, project, width, height, fps)?.let { sequences += it }
        val audioSequences = buildAudioTrackSequences(project)
        if (audioSequences.isNotEmpty()) hasAudio = true
        sequences += audioSequences

        return CompositionResult(Composition.Builder(sequences).build(), hasAudio)
    }

    /**
     * The short side comes from the resolution label, the shape from canvasRatio "W:H", else from
     * the first video clip's size, else 16:9. Both sides are even.
     */
    fun computeTargetDimensions(context: Context, project: AndroidNleProject, resolution: String?): Pair<Int, Int> {
        // Uppercasing with Locale.ROOT lets "720p" match; null or unknown labels such as "1080p"
        // fall to 1080.
        val shortSide = when (resolution?.uppercase(Locale.ROOT)) {
            "720P", "720" -> 720
            "2K" -> 1440
            "4K" -> 2160
            else -> 1080
        }
        // If parseRatio fails, for example on "abc", the first clip's shape is used, then 16:9.
        val (ratioWidth, ratioHeight) = parseRatio(project.canvasRatio) ?: firstClipShape(project) ?: Pair(16.0, 9.0)
        // Halves, rounds to the nearest whole and doubles, e.g. 1333.33 gives 666.67, then 667,
        // then 1334.
        fun even(value: Double) = (value / 2.0).roundToInt() * 2
        // A square ratio takes this branch, giving short side by short side; e.g. 16:9 at 1080
        // gives 1920 x 1080.
        return if (ratioWidth >= ratioHeight) {
            Pair(even(shortSide * ratioWidth / ratioHeight), even(shortSide.toDouble()))
        } else {
            // e.g. 9:16 at 720 gives 720 x even(1280) = 720 x 1280.
            Pair(even(shortSide.toDouble()), even(shortSide * ratioHeight / ratioWidth))
        }
    }

    /**
     * e.g. "16:9" gives (16.0, 9.0), while "16:9:1", "a:9" and "0:9" give null, so the caller
     * falls back.
     */
    private fun parseRatio(ratio: String?): Pair<Double, Double>? {
        val parts = ratio?.split(":") ?: return null
        if (parts.size != 2) return null
        val w = parts[0].trim().toDoubleOrNull() ?: return null
        val h = parts[1].trim().toDoubleOrNull() ?: return null
        return if (w > 0 && h > 0) Pair(w, h) else null
    }

    /** The earliest item of the main video track. */
    private fun firstMainClip(project: AndroidNleProject): AndroidNleItem? =
        project.tracks.firstOrNull { it.type == AndroidNleTrackType.VIDEO }
            ?.items?.sortedWith(ItemStartTimeComparator())?.firstOrNull()

    /**
     * Original sizes come first and are swapped for a 90 or 270 degree rotation, e.g. a 1920x1080
     * clip rotated 90 gives 1080:1920, a portrait canvas.
     */
    private fun firstClipShape(project: AndroidNleProject): Pair<Double, Double>? {
        val clip = firstMainClip(project) ?: return null
        val ow = clip.originalWidth ?: 0.0
        val oh = clip.originalHeight ?: 0.0
        if (ow > 0 && oh > 0) {
            // Rounded, so a rotation of 89.6 counts as 90.
            val rotation = clip.preferredRotation?.roundToInt() ?: 0
            return if (rotation == 90 || rotation == 270) Pair(oh, ow) else Pair(ow, oh)
        }
        // Reached only when an original size is missing or not positive.
        if (clip.preferredWidth > 0 && clip.preferredHeight > 0) return Pair(clip.preferredWidth, clip.preferredHeight)
        return null
    }

    /**
     * The converter runs before the volume processor; fades and duration are passed in
     * microseconds, e.g. a 500 ms fade becomes 500000.
     */
    private fun audioProcessors(item: AndroidNleItem): List<AudioProcessor> = listOf(
        AndroidNlePcm16Converter(),
        AndroidNleVolumeProcessor(
            item.volume.toFloat(),
            (item.fadeInDurationMs * 1000).toLong(),
            (item.fadeOutDurationMs * 1000).toLong(),
            item.durationMs * 1000,
        ),
    )

    /** The file an item plays from and its speed: a kept speedCachedPath already holds the speed, so it plays at 1x. */
    private fun playbackSource(item: AndroidNleItem): Pair<String, Double> {
        val cachedPath = item.speedCachedPath
        // speedCachedPath wins over filePath; with neither, building fails with
        // IllegalArgumentException naming the item.
        val path = cachedPath ?: item.filePath ?: throw IllegalArgumentException("Item ${item.id} has no file")
        return Pair(path, if (cachedPath != null) 1.0 else item.speed)
    }

    /**
     * Plays the file from trimStartMs for trimDurationMs, e.g. trim start 2000 with duration 3000
     * plays 2000 to 5000 ms.
     */
    private fun clippedMediaItem(path: String, item: AndroidNleItem): MediaItem = MediaItem.Builder()
        .setUri(Uri.fromFile(File(path)))
        .setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(item.trimStartMs)
                .setEndPositionMs(item.trimStartMs + item.trimDurationMs)
                .build()
        )
        .build()

    /**
     * Effects run in list order. The clip's transform and opacity act on the source frame, and the
     * global effects follow. Presentation then fits the result into width x height. Overlays are
     * drawn last on the fitted frame, so the clip's transform does not move them.
     */
    private fun buildEditedMediaItemForClip(
        item: AndroidNleItem,
        isMuted: Boolean,
        fps: Int,
        width: Int,
        height: Int,
        monitorWidth: Double,
        effectItems: List<AndroidNleItem>,
        overlays: List<AndroidNleBitmapOverlay>,
    ): EditedMediaItem {
        val (path, speed) = playbackSource(item)

        // Always first, so scale, rotation and offset apply before anything else.
        val videoEffects = mutableListOf<Effect>(AndroidNleUserTransformation(item, width, height, monitorWidth))
        // The opacity pass is added only when it can change a frame; opacity 1 with no keyframes
        // skips a shader pass.
        if (item.opacity < 1.0 || item.opacityKeyframes.isNotEmpty()) {
            videoEffects += GlEffect { _, useHdr -> AndroidNleOpacityGlShaderProgram(useHdr, item) }
        }
        if (effectItems.isNotEmpty()) {
            // Each global effect gets the whole effect-item list plus this clip's startTimeMs and
            // playback speed.
            videoEffects += AndroidNleGlobalMatrixTransformation(effectItems, item.startTimeMs, speed)
            videoEffects += AndroidNleGlobalRgbMatrix(effectItems, item.startTimeMs, speed)
            videoEffects += AndroidNleGlobalBlurEffect(effectItems, item.startTimeMs, speed)
        }
        // Scale-to-fit keeps the frame's aspect ratio inside width x height.
        videoEffects += Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT)
        // Only the main track passes overlays, so PIP clips skip this.
        if (overlays.isNotEmpty()) videoEffects += OverlayEffect(overlays)

        // Images have no clipping or speed: they last durationMs at the fps frame rate and carry
        // no audio, so they never set hasAudio.
        if (item.isImage) {
            val mediaItem = MediaItem.Builder()
                .setUri(Uri.fromFile(File(path)))
                .setImageDurationMs(item.durationMs)
                .build()
            return EditedMediaItem.Builder(mediaItem)
                .setFrameRate(fps)
                .setRemoveAudio(true)
                .setEffects(Effects(emptyList(), videoEffects))
                .build()
        }
        // Muted clips drop their audio and get no audio processors.
        val builder = EditedMediaItem.Builder(clippedMediaItem(path, item))
            .setRemoveAudio(isMuted)
            .setEffects(Effects(if (isMuted) emptyList() else audioProcessors(item), videoEffects))
        // Speed 1.0, which includes every cached-speed file, needs no speed provider.
        if (speed != 1.0) builder.setSpeed(EditedMediaItemSpeedProvider(speed))
        return builder.build()
    }

    /** One sequence for each AUDIO track that is not muted, with a gap before each item that starts after the previous one ends. */
    private fun buildAudioTrackSequences(project: AndroidNleProject): List<EditedMediaItemSequence> =
        project.tracks
            .filter { it.type == AndroidNleTrackType.AUDIO && !it.isMuted && it.items.isNotEmpty() }
            .map { track -> timelineSequence(track.items, AudioItemStartTimeComparator(), ::buildAudioItemSequence) }

    /** The items in the given order, with a gap before each item that starts after the previous one ends. */
    private fun timelineSequence(
        items: List<AndroidNleItem>,
        order: Comparator<AndroidNleItem>,
        build: (AndroidNleItem) -> EditedMediaItem,
    ): EditedMediaItemSequence {
        // Times are kept in milliseconds and passed to addGap in microseconds.
        val builder = EditedMediaItemSequence.Builder()
        // Timeline end of the latest item placed so far.
        var cursorMs = 0L
        for (item in items.sortedWith(order)) {
            // e.g. an item at 0 lasting 4000 followed by one at 6000 adds a 2000 ms gap, 2000000
            // us; an item starting at or before the cursor is added with no gap.
            if (item.startTimeMs > cursorMs) builder.addGap((item.startTimeMs - cursorMs) * 1000)
            builder.addItem(build(item))
            // maxOf keeps the cursor from moving back when a short item overlaps a longer one
            // before it.
            cursorMs = maxOf(cursorMs, item.startTimeMs + item.durationMs)
        }
        return builder.build()
    }

    /**
     * Audio-track item: video removed, volume and fades applied, and a speed provider only when
     * the speed is not 1.0.
     */
    private fun buildAudioItemSequence(item: AndroidNleItem): EditedMediaItem {
        val (path, speed) = playbackSource(item)
        val builder = EditedMediaItem.Builder(clippedMediaItem(path, item))
            .setRemoveVideo(true)
            .setEffects(Effects(audioProcessors(item), emptyList()))
        if (speed != 1.0) builder.setSpeed(SingleAudioEditedItemSpeedProvider(speed))
        return builder.build()
    }

    /**
     * The canvas behind the video: none for black (the letterbox is black already), else one image
     * as long as the project, saved as PNG in the cache directory.
     */
    private fun buildBackgroundSequence(
        context: Context,
        project: AndroidNleProject,
        width: Int,
        height: Int,
        fps: Int,
    ): EditedMediaItemSequence? {
        // 0xFF000000 is opaque black; only a black canvas of type "color" is skipped.
        if (project.canvasBackgroundType == "color" && project.canvasColor == 0xFF000000.toInt()) return null
        // Project length is the latest end over all tracks, audio and overlays included, e.g.
        // items ending at 5000 and 8000 give 8000 ms.
        val durationMs = project.tracks.flatMap { it.items }.maxOfOrNull { it.startTimeMs + it.durationMs } ?: 0L
        if (durationMs <= 0L) return null
        val bitmap = buildBackgroundBitmap(project, width, height)
        // nanoTime makes each build write a new file rather than reuse an earlier one.
        val file = File(context.cacheDir, "nle_canvas_${project.canvasBackgroundType}_${width}x${height}_${System.nanoTime()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val mediaItem = MediaItem.Builder().setUri(Uri.fromFile(file)).setImageDurationMs(durationMs).build()
        // Gives the canvas image the same output fit as the clips.
        val edited = EditedMediaItem.Builder(mediaItem)
            .setFrameRate(fps)
            .setRemoveAudio(true)
            .setEffects(Effects(emptyList(), listOf(Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT))))
            .build()
        return EditedMediaItemSequence.Builder().addItem(edited).build()
    }

    /**
     * Draws the canvas at output size. "gradient" runs top to bottom, and "blur" uses the first
     * main clip's frame. Any other type, or a blur with no frame, fills canvasColor.
     */
    internal fun buildBackgroundBitmap(project: AndroidNleProject, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        when (project.canvasBackgroundType) {
            "gradient" -> {
                val pixels = IntArray(width * height)
                for (y in 0 until height) {
                    // t = y / (height - 1), so row 0 is colour 1 and the last row colour 2;
                    // maxOf(1, ...) keeps a bitmap one pixel high from dividing by zero.
                    val color = blend(project.canvasGradientColor1, project.canvasGradientColor2, y / maxOf(1, height - 1).toFloat())
                    pixels.fill(color, y * width, (y + 1) * width)
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            }
            "blur" -> {
                val frame = firstClipFrame(project)
                if (frame == null) {
                    bitmap.eraseColor(project.canvasColor)
                } else {
                    // Shrinking to a tenth makes the blur cheaper and, once scaled back up, about
                    // ten times wider in output pixels; maxOf(1, ...) keeps tiny frames from
                    // scaling to zero.
                    val small = Bitmap.createScaledBitmap(frame, maxOf(1, width / 10), maxOf(1, height / 10), true)
                    return Bitmap.createScaledBitmap(fastStackBlur(small, project.canvasBlurDegree), width, height, true)
                }
            }
            else -> bitmap.eraseColor(project.canvasColor)
        }
        return bitmap
    }

    /**
     * Interpolates each 8-bit channel, alpha included, e.g. t 0.5 between 0xFF000000 and
     * 0xFFFFFFFF gives 0xFF808080, since 127.5 rounds to 128.
     */
    private fun blend(from: Int, to: Int, t: Float): Int {
        fun channel(shift: Int): Int {
            val a = (from ushr shift) and 0xFF
            val b = (to ushr shift) and 0xFF
            return (a + (b - a) * t).roundToInt() shl shift
        }
        return channel(24) or channel(16) or channel(8) or channel(0)
    }

    /**
     * Null when there is no main clip, no file path or the file is missing. Images are decoded
     * whole, while videos give the frame at trimStartMs in microseconds.
     */
    private fun firstClipFrame(project: AndroidNleProject): Bitmap? {
        val clip = firstMainClip(project) ?: return null
        val path = clip.filePath ?: return null
        if (!File(path).exists()) return null
        if (clip.isImage) return BitmapFactory.decodeFile(path)
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(clip.trimStartMs * 1000)
        } catch (e: Exception) {
            null
        } finally {
            // Release runs on every path, and its own failure is swallowed so it cannot replace
            // the result.
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    /**
     * Linear interpolation over keyframes sorted by time; times count from the item's start. Before
     * the first keyframe its value, after the last the last's, and with none the item's own value.
     */
    internal fun interpolateKeyframes(sorted: List<AndroidNleKeyframe>, localMs: Long, ownValue: Float): Float {
        if (sorted.isEmpty()) return ownValue
        if (localMs <= sorted.first().timeMs) return sorted.first().value
        if (localMs >= sorted.last().timeMs) return sorted.last().value
        // Here localMs lies strictly between the first and last times, so index has a successor
        // whose time is greater than both localMs and a.timeMs, which keeps the divisor positive
        // even with duplicate times.
        val index = sorted.indexOfLast { it.timeMs <= localMs }
        val a = sorted[index]
        val b = sorted[index + 1]
        // e.g. keyframes (0 ms, 1.0) and (1000 ms, 2.0) at 250 ms give 1.0 + 1.0 x 250 / 1000 =
        // 1.25.
        return a.value + (b.value - a.value) * (localMs - a.timeMs) / (b.timeMs - a.timeMs).toFloat()
    }

    /**
     * The item's dx, dy, scale, rotation (degrees, clockwise on screen) and horizontal flip, keyframed,
     * as a matrix in normalized coordinates. The rotation is done in square units, so a non-square
     * frame is not distorted; dx and dy are monitor pixels, y down.
     */
    class AndroidNleUserTransformation(
        private val item: AndroidNleItem,
        private val width: Int,
        private val height: Int,
        private val monitorWidth: Double,
    ) : MatrixTransformation {
        /**
         * Sorted once here, so getMatrix does not sort per frame; interpolateKeyframes needs
         * ascending times.
         */
        private val comparator = UserTransformationKeyframeTimeComparator()
        private val dxKeyframes = item.dxKeyframes.sortedWith(comparator)
        private val dyKeyframes = item.dyKeyframes.sortedWith(comparator)
        private val scaleKeyframes = item.scaleKeyframes.sortedWith(comparator)
        private val rotationKeyframes = item.rotationKeyframes.sortedWith(comparator)

        override fun getMatrix(presentationTimeUs: Long): Matrix {
            // Timeline time to item-local time, e.g. 6500000 us with startTimeMs 5000 gives 1500
            // ms.
            val localMs = presentationTimeUs / 1000 - item.startTimeMs
            val dx = interpolateKeyframes(dxKeyframes, localMs, item.dx.toFloat())
            val dy = interpolateKeyframes(dyKeyframes, localMs, item.dy.toFloat())
            val scale = interpolateKeyframes(scaleKeyframes, localMs, item.scale.toFloat())
            val rotation = interpolateKeyframes(rotationKeyframes, localMs, item.rotation.toFloat())
            // Both use the output size, e.g. 1920x1080 with monitorWidth 360 gives an aspect of
            // about 1.78 and a monitorHeight of 202.5.
            val aspect = width.toFloat() / height
            val monitorHeight = monitorWidth * height / width
            return Matrix().apply {
                // A flip negates only the x scale.
                postScale(if (item.flipHorizontal) -scale else scale, scale)
                // Stretching x by the aspect ratio before the turn and shrinking it after makes
                // the rotation act on square units.
                postScale(aspect, 1f)
                // Normalized y points up, so a clockwise turn on screen is a negative angle.
                postRotate(-rotation)
                postScale(1f / aspect, 1f)
                // Normalized space is 2 units across, e.g. dx 90 with monitorWidth 360 moves 0.5,
                // a quarter of the frame; dy is negated because it points down.
                postTranslate((2 * dx / monitorWidth).toFloat(), (-2 * dy / monitorHeight).toFloat())
            }
        }
    }

    /** Multiplies the frame by the uOpacity uniform: the item's opacity, keyframed. */
    class AndroidNleOpacityGlShaderProgram(
        useHdr: Boolean,
        private val item: AndroidNleItem,
    ) : BaseGlShaderProgram(useHdr, 1) {

        /**
         * Must stay above glProgram, because Kotlin runs property initializers in order and
         * glProgram reads both shaders during construction; the vertex shader maps positions in
         * -1..1 to texture coordinates in 0..1.
         */
        private val VERTEX_SHADER = """
attribute vec4 aFramePosition;
varying vec2 vTexSamplingCoord;
void main() {
    gl_Position = aFramePosition;
    vTexSamplingCoord = aFramePosition.xy * 0.5 + 0.5;
}
""".trimIndent()

        /**
         * All four channels are multiplied, so uOpacity 0.5 halves a pixel's colour as well as its
         * alpha.
         */
        private val FRAGMENT_SHADER = """
precision mediump float;
varying vec2 vTexSamplingCoord;
uniform sampler2D uTexSampler;
uniform float uOpacity;
void main() {
    gl_FragColor = texture2D(uTexSampler, vTexSamplingCoord) * uOpacity;
}
""".trimIndent()

        /**
         * Sorted once at construction for interpolateKeyframes.
         */
        private val opacityKeyframes = item.opacityKeyframes.sortedWith(OpacityKeyframeTimeComparator())
        /**
         * A compile or link failure surfaces as VideoFrameProcessingException while the program is
         * built.
         */
        private val glProgram: GlProgram = try {
            GlProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        } catch (e: Exception) {
            throw VideoFrameProcessingException(e)
        }

        /**
         * Output size equals input size; only pixel values change.
         */
        override fun configure(inputWidth: Int, inputHeight: Int): Size = Size(inputWidth, inputHeight)

        override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
            try {
                glProgram.use()
                // Binds the input texture to texture unit 0.
                glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
                // Same timeline-to-local conversion as the transformation, so keyframe times count
                // from the item's start.
                val localMs = presentationTimeUs / 1000 - item.startTimeMs
                glProgram.setFloatUniform("uOpacity", interpolateKeyframes(opacityKeyframes, localMs, item.opacity.toFloat()))
                // A full-frame quad from the normalized bounds, drawn below as a 4-vertex triangle
                // strip.
                glProgram.setBufferAttribute(
                    "aFramePosition",
                    GlUtil.getNormalizedCoordinateBounds(),
                    GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE
                )
                glProgram.bindAttributesAndUniforms()
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            } catch (e: Exception) {
                // The wrapped failure carries the frame time.
                throw VideoFrameProcessingException(e, presentationTimeUs)
            }
        }

        override fun release() {
            // Base-class resources are released before the program.
            super.release()
            try {
                glProgram.delete()
            } catch (e: Exception) {
                // Failures while deleting the program are ignored
            }
        }
    }

    /**
     * A text, sticker or subtitle item over the video. The bitmap is renderedImagePath (Flutter draws
     * text and subtitles to it), else filePath, else assetPath; a folder is an image sequence shown at
     * 30 frames a second, looping.
     */
    class AndroidNleBitmapOverlay(
        private val item: AndroidNleItem,
        private val width: Int,
        private val height: Int,
        private val monitorWidth: Double,
    ) : BitmapOverlay() {
        /**
         * Every keyframe list is sorted once for interpolateKeyframes.
         */
        private val comparator = BitmapOverlayKeyframeTimeComparator()
        private val dxKeyframes = item.dxKeyframes.sortedWith(comparator)
        private val dyKeyframes = item.dyKeyframes.sortedWith(comparator)
        private val scaleKeyframes = item.scaleKeyframes.sortedWith(comparator)
        private val opacityKeyframes = item.opacityKeyframes.sortedWith(comparator)
        private val rotationKeyframes = item.rotationKeyframes.sortedWith(comparator)
        /**
         * Null when the item has none of the three paths; frameFileAt then gives null and
         * getBitmap throws.
         */
        private val path = item.renderedImagePath ?: item.filePath ?: item.assetPath
        /**
         * Folder listing, loaded on first use and kept; an empty listing is kept too.
         */
        private var sequenceFrames: List<File>? = null
        /**
         * The last decoded bitmap and its file; only one frame is cached, so a looping sequence
         * decodes each frame again.
         */
        private var bitmap: Bitmap? = null
        private var bitmapFrame: File? = null

        /**
         * Keeps only regular files, ordered by SequenceFileNameComparator; a null listing gives an
         * empty list.
         */
        internal fun ensureSequenceLoaded(): List<File> = sequenceFrames
            ?: (File(path ?: "").listFiles()?.filter { it.isFile }?.sortedWith(SequenceFileNameComparator()) ?: emptyList())
                .also { sequenceFrames = it }

        internal fun frameFileAt(presentationTimeUs: Long): File? {
            val p = path ?: return null
            // A path that is not a folder is returned as is, even when the file does not exist,
            // and decoding then fails in getBitmap.
            if (!File(p).isDirectory) return File(p)
            val frames = ensureSequenceLoaded()
            if (frames.isEmpty()) return null
            // Clamped at 0, so times before the item show the first frame.
            val localMs = (presentationTimeUs / 1000 - item.startTimeMs).coerceAtLeast(0L)
            // e.g. 1500 ms with 10 frames gives 1500 x 30 / 1000 = 45, and 45 % 10 = 5, the sixth
            // file.
            return frames[((localMs * SEQUENCE_FRAME_RATE / 1000) % frames.size).toInt()]
        }

        override fun getBitmap(presentationTimeUs: Long): Bitmap {
            // No path or an empty folder throws.
            val file = frameFileAt(presentationTimeUs) ?: throw VideoFrameProcessingException("No image for item ${item.id}")
            // The same file as last time returns the cached bitmap without decoding; File equality
            // compares paths.
            bitmap?.let { if (file == bitmapFrame) return it }
            val decoded = BitmapFactory.decodeFile(file.absolutePath)
                ?: throw VideoFrameProcessingException("Cannot decode ${file.absolutePath}")
            bitmap = decoded
            bitmapFrame = file
            return decoded
        }

        override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
            val timeMs = presentationTimeUs / 1000
            val localMs = timeMs - item.startTimeMs
            // Visible in [startTimeMs, startTimeMs + durationMs); outside it alpha is 0 and no
            // bitmap is decoded.
            val visible = timeMs >= item.startTimeMs && timeMs < item.startTimeMs + item.durationMs
            val alpha = if (visible) interpolateKeyframes(opacityKeyframes, localMs, item.opacity.toFloat()) else 0f
            val dx = interpolateKeyframes(dxKeyframes, localMs, item.dx.toFloat())
            val dy = interpolateKeyframes(dyKeyframes, localMs, item.dy.toFloat())
            val scale = interpolateKeyframes(scaleKeyframes, localMs, item.scale.toFloat())
            val rotation = interpolateKeyframes(rotationKeyframes, localMs, item.rotation.toFloat())
            val monitorHeight = monitorWidth * height / width
            // The overlay is drawn at its own pixel size in the output, whose pixels are monitor
            // pixels times width / monitorWidth.
            val bitmapWidth = if (visible) getBitmap(presentationTimeUs).width else 0
            // e.g. item.width 180, scale 1, an output 1080 wide, monitor 360 and a bitmap 1080
            // wide give 180 x 1080 / 360 / 1080 = 0.5. The same factor applies to both axes,
            // keeping the bitmap's shape. With no bitmap width the factor stays 1.
            val overlayScale = if (bitmapWidth > 0) (item.width * scale * width / monitorWidth / bitmapWidth).toFloat() else 1f
            // The anchor uses the same monitor-pixel to normalized mapping as
            // AndroidNleUserTransformation.
            return StaticOverlaySettings.Builder()
                .setAlphaScale(alpha)
                .setBackgroundFrameAnchor((2 * dx / monitorWidth).toFloat(), (-2 * dy / monitorHeight).toFloat())
                .setScale(overlayScale, overlayScale)
                // Media3 turns overlays counter-clockwise; the item's rotation is clockwise on screen.
                .setRotationDegrees(-rotation)
                .build()
        }
    }
}


// Stack blur: bitmap-ийн хуулбарыг radius-аар бүдгэрүүлж буцаана (alpha сувгийг мөн бүдгэрүүлнэ).
internal fun fastStackBlur(sentBitmap: Bitmap, radius: Int): Bitmap {
    // A radius below 1 returns the input itself, not a copy.
    if (radius < 1) {
        return sentBitmap
    }
    // Works on a mutable copy; a null config falls back to ARGB_8888.
    val bitmap = sentBitmap.copy(sentBitmap.config ?: Bitmap.Config.ARGB_8888, true)
    val w = bitmap.width
    val h = bitmap.height
    val pix = IntArray(w * h)
    bitmap.getPixels(pix, 0, w, 0, 0, w, h)
    val wm = w - 1
    val hm = h - 1
    val wh = w * h
    // Window size: radius pixels on each side plus the centre.
    val div = 2 * radius + 1
    val r = IntArray(wh)
    val g = IntArray(wh)
    val b = IntArray(wh)
    val a = IntArray(wh)
    // Shared by both passes: it holds entering-pixel column indices in the first pass and row
    // offsets in the second, and is sized for the larger side.
    val vmin = IntArray(Math.max(w, h))
    // bmCount is radius + 1, so dv = (radius + 1)^2 is the sum of the triangle weights, e.g.
    // radius 2 gives weights 1, 2, 3, 2, 1 summing to 9.
    val bmCount = (div + 2) shr 1
    val dv = bmCount * bmCount
    val dvLength = dv * 256
    // Division table, dvArray[s] = s / dv, covering every weighted sum up to 255 x dv and
    // replacing a divide per pixel; its length is 256 x (radius + 1)^2.
    val dvArray = IntArray(dvLength)
    for (i in 0 until dvLength) {
        dvArray[i] = i / dv
    }
    // Circular buffer of the div pixels in the window, each stored as r, g, b, a.
    val stack = Array(div) { IntArray(4) }
    var stackIndex: Int
    var stackStart: Int
    var sir: IntArray
    var rbs: Int
    val r1 = radius + 1
    // yi walks all pixels row by row in this pass; yw is the start of the current row.
    var yi = 0
    var yw = 0
    // Хэвтээ чиглэлийн pass.
    for (y in 0 until h) {
        var rsum = 0
        var gsum = 0
        var bsum = 0
        var asum = 0
        var routsum = 0
        var goutsum = 0
        var boutsum = 0
        var aoutsum = 0
        var rinsum = 0
        var ginsum = 0
        var binsum = 0
        var ainsum = 0
        // Seeds the window around x = 0, clamping indices to the row so the edge pixel repeats;
        // weight r1 - |i| forms a triangle peaking at the centre.
        for (i in -radius..radius) {
            val p = pix[yi + Math.min(wm, Math.max(i, 0))]
            sir = stack[i + radius]
            sir[0] = (p shr 16) and 0xFF
            sir[1] = (p shr 8) and 0xFF
            sir[2] = p and 0xFF
            sir[3] = (p shr 24) and 0xFF
            rbs = r1 - Math.abs(i)
            rsum += sir[0] * rbs
            gsum += sir[1] * rbs
            bsum += sir[2] * rbs
            asum += sir[3] * rbs
            // Pixels right of centre go to the in sums, and the centre and left pixels go to the
            // out sums.
            if (i > 0) {
                rinsum += sir[0]
                ginsum += sir[1]
                binsum += sir[2]
                ainsum += sir[3]
            } else {
                routsum += sir[0]
                goutsum += sir[1]
                boutsum += sir[2]
                aoutsum += sir[3]
            }
        }
        stackIndex = radius
        var x = 0
        while (x < w) {
            // Stores the weighted average for this pixel.
            r[yi] = dvArray[rsum]
            g[yi] = dvArray[gsum]
            b[yi] = dvArray[bsum]
            a[yi] = dvArray[asum]
            // Sliding one step: subtracting the out sum lowers every left-side weight by one, then
            // the leaving pixel is dropped from it.
            rsum -= routsum
            gsum -= goutsum
            bsum -= boutsum
            asum -= aoutsum
            // stackStart % div is the oldest slot; its pixel leaves the window and the slot is
            // reused for the entering pixel.
            stackStart = stackIndex - radius + div
            sir = stack[stackStart % div]
            routsum -= sir[0]
            goutsum -= sir[1]
            boutsum -= sir[2]
            aoutsum -= sir[3]
            // Entering indices depend only on x, so they are computed on the first row, clamped to
            // the last column, and reused.
            if (y == 0) {
                vmin[x] = Math.min(x + radius + 1, wm)
            }
            val p1 = pix[yw + vmin[x]]
            sir[0] = (p1 shr 16) and 0xFF
            sir[1] = (p1 shr 8) and 0xFF
            sir[2] = p1 and 0xFF
            sir[3] = (p1 shr 24) and 0xFF
            rinsum += sir[0]
            ginsum += sir[1]
            binsum += sir[2]
            ainsum += sir[3]
            // Adding the in sum raises every right-side weight by one.
            rsum += rinsum
            gsum += ginsum
            bsum += binsum
            asum += ainsum
            // The new centre pixel moves from the in sums to the out sums.
            stackIndex = (stackIndex + 1) % div
            val nsir = stack[stackIndex % div]
            routsum += nsir[0]
            goutsum += nsir[1]
            boutsum += nsir[2]
            aoutsum += nsir[3]
            rinsum -= nsir[0]
            ginsum -= nsir[1]
            binsum -= nsir[2]
            ainsum -= nsir[3]
            yi++
            x++
        }
        yw += w
    }

    // Босоо чиглэлийн pass.
    for (x in 0 until w) {
        var rsum = 0
        var gsum = 0
        var bsum = 0
        var asum = 0
        var routsum = 0
        var goutsum = 0
        var boutsum = 0
        var aoutsum = 0
        var rinsum = 0
        var ginsum = 0
        var binsum = 0
        var ainsum = 0
        // yp starts radius rows above the top, and Math.max(0, yp) clamps those rows to row 0.
        var yp = -radius * w
        for (i in -radius..radius) {
            val idx = Math.max(0, yp) + x
            sir = stack[i + radius]
            sir[0] = r[idx]
            sir[1] = g[idx]
            sir[2] = b[idx]
            sir[3] = a[idx]
            rbs = r1 - Math.abs(i)
            rsum += r[idx] * rbs
            gsum += g[idx] * rbs
            bsum += b[idx] * rbs
            asum += a[idx] * rbs
            if (i > 0) {
                rinsum += sir[0]
                ginsum += sir[1]
                binsum += sir[2]
                ainsum += sir[3]
            } else {
                routsum += sir[0]
                goutsum += sir[1]
                boutsum += sir[2]
                aoutsum += sir[3]
            }
            // yp stops at the last row, so short images repeat their bottom row.
            if (i < hm) {
                yp += w
            }
        }
        // yi now walks down column x in steps of w.
        yi = x
        stackIndex = radius
        for (y in 0 until h) {
            // Reassembles ARGB from the channels averaged by the horizontal pass.
            pix[yi] = (dvArray[asum] shl 24) or
                    (dvArray[rsum] shl 16) or
                    (dvArray[gsum] shl 8) or
                    dvArray[bsum]
            rsum -= routsum
            gsum -= goutsum
            bsum -= boutsum
            asum -= aoutsum
            stackStart = stackIndex - radius + div
            sir = stack[stackStart % div]
            routsum -= sir[0]
            goutsum -= sir[1]
            boutsum -= sir[2]
            aoutsum -= sir[3]
            if (x == 0) {
                // vmin now holds row offsets, rewritten on the first column before any read, e.g.
                // y 3, radius 2 and w 100 give row 6, offset 600, when the image has more than 6
                // rows.
                vmin[y] = Math.min(y + r1, hm) * w
            }
            val visIndex = x + vmin[y]
            sir[0] = r[visIndex]
            sir[1] = g[visIndex]
            sir[2] = b[visIndex]
            sir[3] = a[visIndex]
            rinsum += sir[0]
            ginsum += sir[1]
            binsum += sir[2]
            ainsum += sir[3]
            rsum += rinsum
            gsum += ginsum
            bsum += binsum
            asum += ainsum
            stackIndex++
            stackIndex %= div
            val nsir = stack[stackIndex % div]
            routsum += nsir[0]
            goutsum += nsir[1]
            boutsum += nsir[2]
            aoutsum += nsir[3]
            rinsum -= nsir[0]
            ginsum -= nsir[1]
            binsum -= nsir[2]
            ainsum -= nsir[3]
            yi += w
        }
    }
    // Writes the result into the copy and returns it; sentBitmap is left unchanged.
    bitmap.setPixels(pix, 0, w, 0, 0, w, h)
    return bitmap
}
