/*
 * Bridges a Flutter method channel to a single Media3 CompositionPlayer that previews an editing
 * project sent as JSON. Each channel call goes through handle: project calls parse the JSON, build
 * a composition and load it into a lazily created player. Seeks are throttled, and a 16 ms ticker
 * sends the position back to Flutter while playing. The cached JSON, the loaded-composition flag,
 * the last known position and the export-suspension flag are shared by every path, so the player
 * can be released for export and rebuilt later at the same position. Frame capture copies the
 * attached surface's pixels and otherwise decodes a frame from the source file on a background
 * thread.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.CompositionPlayer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream

/**
 * Process-wide singleton obtained through get, whose constructor starts the position ticker;
 * register must be called before any callback can reach Flutter, because every outgoing call goes
 * through the nullable channel.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class AndroidNlePreviewManager private constructor(
    private val context: Context,
) {
    /**
     * Null until register runs; each invokeMethod uses a safe call, so events raised before
     * registration are dropped silently.
     */
    internal var channel: MethodChannel? = null
    private var player: CompositionPlayer? = null
    private var attachedSurfaceView: SurfaceView? = null
    /**
     * Most recent project payload, kept across releases so attach and resumeAfterExport can
     * rebuild the composition and fallbackCapture can find source files; only reset clears it.
     */
    private var lastNleJson: String? = null
    /**
     * True only while the current player holds a composition; play and seeks are skipped while
     * false, and attach uses it to decide whether to rebuild from lastNleJson.
     */
    private var isCompositionSet: Boolean = false
    private var isSuspendedForExport: Boolean = false
    /**
     * Position restored after the player is rebuilt; written by the ticker, detach,
     * suspendForExport and every executed seek, and zeroed only by reset.
     */
    private var lastSavedPositionMs: Long = 0L
    /**
     * Wall-clock time of the last executed seek, used by safeSeek to space seeks at least 60 ms
     * apart.
     */
    private var lastSeekTime: Long = 0L
    /**
     * At most one deferred seek is queued; a newer request replaces it, so only the latest
     * position is applied.
     */
    private var pendingSeekRunnable: Runnable? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val seekThrottler = Handler(Looper.getMainLooper())
    /**
     * Set when the player reaches STATE_READY and cleared on release.
     */
    internal var isPlayerReady = false

    /**
     * Reschedules itself every 16 ms for the life of the process, even when no player exists, but
     * only records and reports the position while playback is running.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val p = player
            if (p != null && p.isPlaying) {
                // Update last saved position whenever we play
                lastSavedPositionMs = p.currentPosition
                channel?.invokeMethod("onPositionUpdate", p.currentPosition)
            }
            mainHandler.postDelayed(this, 16) // 60 FPS update
        }
    }

    /**
     * Runs once per instance; because the class is a singleton, exactly one ticker loop exists and
     * nothing here ever removes it.
     */
    init {
        mainHandler.post(progressTicker)
    }

    /**
     * Calling this again replaces the channel, so callbacks go to the most recently registered
     * messenger.
     */
    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME).also { ch ->
            ch.setMethodCallHandler { call, result -> handle(call, result) }
        }
    }

    /**
     * Cancels any queued seek before releasing, because executeSeek calls ensurePlayerCreated and
     * would otherwise build a new player right after this one is dropped. The surface and
     * lastNleJson are kept so the player can be rebuilt later.
     */
    private fun releasePlayer() {
        Log.d(TAG, "releasePlayer")
        pendingSeekRunnable?.let {
            seekThrottler.removeCallbacks(it)
        }
        pendingSeekRunnable = null

        try {
            player?.stop()
            player?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing player: ${e.message}")
        }
        player = null
        isPlayerReady = false
        isCompositionSet = false
    }

    /**
     * Idempotent: a second call while already suspended neither overwrites the saved position nor
     * releases again.
     */
    fun suspendForExport() {
        if (isSuspendedForExport) return
        isSuspendedForExport = true
        // Save current position before release
        try {
            // The elvis binds tighter than the comparison, so a missing player or a position of
            // zero keeps the previously saved position instead of resetting it.
            if (player?.currentPosition ?: 0L > 0L) {
                lastSavedPositionMs = player?.currentPosition ?: 0L
            }
        } catch (_: Exception) {}
        Log.i(TAG, "Suspending preview player for export (savedPos=${lastSavedPositionMs}ms)")
        releasePlayer()
    }

    /**
     * Rebuilds only when both a surface and a cached project exist; otherwise isCompositionSet
     * stays false and a later attach performs the same restore with the saved position.
     */
    fun resumeAfterExport() {
        if (!isSuspendedForExport) return
        isSuspendedForExport = false
        
        // If we have a surface and a previous project, recreate the player
        val sv = attachedSurfaceView
        val json = lastNleJson
        if (sv != null && json != null) {
            try {
                Log.i(TAG, "Resuming preview player after export (savedPos=${lastSavedPositionMs}ms)")
                val project = AndroidNleProjectParser.parse(context, json)
                val composition = AndroidNleMedia3Composer.buildComposition(context, project)
                val p = ensurePlayerCreated()
                p.setComposition(composition)
                isCompositionSet = true
                p.prepare()
                if (lastSavedPositionMs > 0L) {
                    p.seekTo(lastSavedPositionMs)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to auto-resume preview player after export: ${e.message}")
            }
        }
    }

    /**
     * Returns the existing player if there is one; otherwise it builds a player, installs the
     * listener that reports ended and error events over the channel, and binds any surface already
     * attached.
     */
    private fun ensurePlayerCreated(): CompositionPlayer {
        val existing = player
        if (existing != null) return existing

        Log.d(TAG, "Creating new CompositionPlayer instance")
        val newPlayer = CompositionPlayer.Builder(context).build()
        newPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.d(TAG, "onPlaybackStateChanged: state=$playbackState, playWhenReady=${newPlayer.playWhenReady}, isPlaying=${newPlayer.isPlaying}")
                when (playbackState) {
                    // If playback was requested but did not start, play is issued again once the
                    // player becomes ready.
                    Player.STATE_READY -> {
                        isPlayerReady = true
                        // Final robust guard: ensure play starts if requested
                        if (newPlayer.playWhenReady && !newPlayer.isPlaying) {
                            Log.d(TAG, "Player reached STATE_READY with playWhenReady=true. Enforcing play().")
                            newPlayer.play()
                        }
                    }
                    Player.STATE_ENDED -> {
                        channel?.invokeMethod("onPlayerEnded", null)
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.d(TAG, "onIsPlayingChanged: isPlaying=$isPlaying")
            }

            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                Log.e(TAG, "Player error", error)
                // Flutter receives only the error code name as a string, not the full exception.
                channel?.invokeMethod("onPreviewError", error.errorCodeName)
            }
        })
        player = newPlayer
        val attached = attachedSurfaceView
        if (attached != null) {
            try {
                Log.d(TAG, "Binding attached SurfaceView to new player")
                newPlayer.setVideoSurfaceView(attached)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to bind surface to new player: ${e.message}")
            }
        }
        return newPlayer
    }

    /**
     * Re-attaching the same view does nothing. While suspended for export only the view is
     * recorded, and resumeAfterExport binds it when the player is rebuilt.
     */
    fun attach(surfaceView: SurfaceView) {
        Log.d(TAG, "attach surfaceView")
        if (attachedSurfaceView === surfaceView) return
        attachedSurfaceView = surfaceView
        
        if (isSuspendedForExport) return

        try {
            val p = ensurePlayerCreated()
            p.setVideoSurfaceView(surfaceView)

            // Auto-restore composition if we have active cached JSON but no composition loaded
            val json = lastNleJson
            // A composition is rebuilt only when none is loaded, which happens after release or
            // suspension. A loaded composition whose player has dropped to IDLE only needs
            // prepare.
            if (!isCompositionSet && json != null) {
                try {
                    Log.d(TAG, "Restoring composition from cached json on attach")
                    val project = AndroidNleProjectParser.parse(context, json)
                    val composition = AndroidNleMedia3Composer.buildComposition(context, project)
                    p.setComposition(composition)
                    isCompositionSet = true
                    p.prepare()
                    if (lastSavedPositionMs > 0L) {
                        p.seekTo(lastSavedPositionMs)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to auto-restore composition on attach", e)
                }
            } else if (isCompositionSet && p.playbackState == Player.STATE_IDLE) {
                Log.d(TAG, "Player is IDLE on attach, calling prepare()")
                p.prepare()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set video surface view: ${e.message}")
        }
    }

    /**
     * Only the view that is currently attached is detached. The player and its composition stay
     * alive; the position is saved and playback paused, so a later attach resumes at the same
     * frame without rebuilding.
     */
    fun detach(surfaceView: SurfaceView) {
        Log.d(TAG, "detach surfaceView")
        if (attachedSurfaceView === surfaceView) {
            try {
                // Keep the player instance alive - do NOT release it.
                // Only unbind the surface.
                val p = player
                if (p != null) {
                    lastSavedPositionMs = p.currentPosition
                    p.clearVideoSurfaceView(surfaceView)
                    // Pause the player while detached
                    p.pause()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to clear video surface view on detach: ${e.message}")
            }
            attachedSurfaceView = null
        }
    }

    /**
     * Leading-edge throttle with a trailing seek. Example: after a seek at t=1000, a request at
     * t=1020 is deferred 40 ms; a further request at t=1030 replaces it and runs at t=1060, so
     * only the newest position is applied.
     */
    private fun safeSeek(positionMs: Long) {
        pendingSeekRunnable?.let {
            seekThrottler.removeCallbacks(it)
        }

        val timeSinceLastSeek = System.currentTimeMillis() - lastSeekTime
        val throttleDelay = 60L // ms
        
        if (timeSinceLastSeek >= throttleDelay) {
            executeSeek(positionMs)
        } else {
            val runnable = Runnable {
                executeSeek(positionMs)
            }
            pendingSeekRunnable = runnable
            seekThrottler.postDelayed(runnable, throttleDelay - timeSinceLastSeek)
        }
    }

    /**
     * The position is recorded even while suspended or before a composition exists, so the next
     * rebuild seeks there. The player itself is sought only when a composition is loaded.
     */
    private fun executeSeek(positionMs: Long) {
        lastSeekTime = System.currentTimeMillis()
        pendingSeekRunnable = null

        // Always track the seek position, even when suspended
        lastSavedPositionMs = positionMs
        
        if (isSuspendedForExport) return

        try {
            val p = ensurePlayerCreated()
            if (isCompositionSet && p.playbackState == Player.STATE_IDLE) {
                Log.d(TAG, "Player is IDLE before seek, calling prepare()")
                p.prepare()
            }
            if (isCompositionSet) {
                p.seekTo(positionMs)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to execute seek: ${e.message}")
        }
    }

    /**
     * Runs on the platform thread. Every branch answers result exactly once, except captureFrame,
     * which answers later from a callback or the fallback thread.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize", "updateProject", "updateCompositionOnly" -> {
                val nleJson = call.argument<String>("nleJson")
                if (nleJson == null) {
                    result.error("INVALID_ARGS", "nleJson missing", null)
                    return
                }

                try {
                    Log.d(TAG, "NLE JSON: $nleJson")
                    // Cache payload so we can re-init on resume
                    lastNleJson = nleJson
                    if (isSuspendedForExport) {
                        // Keep the payload cached but skip native allocations during export
                        result.success(true)
                        return
                    }

                    val project = AndroidNleProjectParser.parse(context, nleJson)
                    val composition = AndroidNleMedia3Composer.buildComposition(context, project)

                    // Always get or create, ensuring we aren't relying on stale state
                    val p = ensurePlayerCreated()
                    // Read before setComposition so they describe the composition being replaced.
                    val wasPlaying = p.isPlaying
                    val currentPos = p.currentPosition
                    Log.d(TAG, "updateProject: wasPlaying=$wasPlaying, currentPos=$currentPos")

                    p.setComposition(composition)
                    isCompositionSet = true
                    p.prepare()

                    // initialize starts from the beginning. Updates return to the previous
                    // position through executeSeek, which also refreshes the throttle timestamp
                    // and saved position.
                    if (call.method != "initialize") {
                        if (currentPos > 0L) {
                            executeSeek(currentPos)
                        }
                    }
                    if (wasPlaying) {
                        p.play()
                    }

                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to update project", e)
                    result.error("INIT_FAILED", e.message, null)
                }
            }
            "play" -> {
                // Reports success without playing, so Flutter is not shown an error when no
                // project is loaded yet.
                if (!isCompositionSet) {
                    Log.w(TAG, "play call ignored because no composition is set")
                    result.success(true)
                    return
                }
                val p = ensurePlayerCreated()
                Log.d(TAG, "play call. playWhenReady=${p.playWhenReady}, state=${p.playbackState}")

                // Execute pending seek flush before starting!
                pendingSeekRunnable?.let {
                    seekThrottler.removeCallbacks(it)
                    it.run()
                    pendingSeekRunnable = null
                }

                // If STATE_IDLE, prepare explicitly
                if (p.playbackState == Player.STATE_IDLE) {
                    Log.d(TAG, "Player is IDLE before play, calling prepare()")
                    p.prepare()
                }
                
                // Set play to ready/running
                p.play()

                // Defensive double-call after a short delay
                mainHandler.postDelayed({
                    player?.let { pl ->
                        if (pl.playWhenReady && !pl.isPlaying && pl.playbackState == Player.STATE_READY) {
                            Log.d(TAG, "Post-play check: Player ready but not playing. Re-triggering play().")
                            pl.play()
                        }
                    }
                }, 150)

                result.success(true)
            }
            "pause" -> {
                // With no player this is a no-op that still reports success.
                player?.let { p ->
                    Log.d(TAG, "pause call. playWhenReady=${p.playWhenReady}, state=${p.playbackState}")
                    p.pause()
                }
                result.success(true)
            }
            "seek" -> {
                // A missing argument seeks to 0; the request goes through the throttle, so the
                // player may move up to 60 ms later.
                val positionMs = (call.argument<Number>("positionMs")?.toLong() ?: 0L)
                safeSeek(positionMs)
                result.success(true)
            }
            "setPlaybackSpeed" -> {
                // Speeds below 0.1 are raised, for example 0 becomes 0.1. Without a player the
                // value is dropped and is not applied to a later one.
                val speed = (call.argument<Number>("speed")?.toFloat() ?: 1f)
                player?.let { p ->
                    val parameters = p.playbackParameters.withSpeed(speed.coerceAtLeast(0.1f))
                    p.playbackParameters = parameters
                }
                result.success(true)
            }
            "setVolume" -> {
                // Clamped to 0..1, for example 1.5 becomes 1.0. Like speed, this value is not kept
                // for a later player.
                val volume = (call.argument<Number>("volume")?.toFloat() ?: 1f)
                player?.let { p ->
                    p.volume = volume.coerceIn(0f, 1f)
                }
                result.success(true)
            }
            "reset" -> {
                // Clears the cached project, position and suspension flag, but keeps the channel
                // and the attached surface; the next player created has no composition until a
                // project call arrives.
                Log.d(TAG, "reset call")
                lastNleJson = null
                lastSavedPositionMs = 0L
                isSuspendedForExport = false
                releasePlayer()
                result.success(true)
            }
            "captureFrame" -> {
                // The argument JSON is used only by the fallback path; the on-screen path shows
                // whatever composition is loaded.
                val timeMs = (call.argument<Number>("timeMs")?.toLong() ?: 0L)
                val nleJson = call.argument<String>("nleJson")
                val sv = attachedSurfaceView
                // PixelCopy needs a loaded composition (none while suspended for export or after
                // reset) and a valid surface with a non-zero size, so anything less goes straight
                // to the decoder-based fallback.
                if (isCompositionSet && sv != null && sv.holder.surface != null && sv.holder.surface.isValid && sv.width > 0 && sv.height > 0) {
                    val p = ensurePlayerCreated()
                    // Seeks directly, bypassing the throttle and leaving lastSavedPositionMs
                    // unchanged.
                    p.seekTo(timeMs)
                    
                    // Wait briefly before copying the surface
                    mainHandler.postDelayed({
                        val currentSv = attachedSurfaceView
                        if (currentSv != null && currentSv.holder.surface != null && currentSv.holder.surface.isValid && currentSv.width > 0 && currentSv.height > 0) {
                            try {
                                val bitmap = Bitmap.createBitmap(currentSv.width, currentSv.height, Bitmap.Config.ARGB_8888)
                                // The copy callback runs on mainHandler; each outcome either
                                // answers with the JPEG path or hands result to fallbackCapture,
                                // so result is answered once.
                                android.view.PixelCopy.request(
                                    currentSv,
                                    bitmap,
                                    android.view.PixelCopy.OnPixelCopyFinishedListener { copyResult ->
                                        if (copyResult == android.view.PixelCopy.SUCCESS) {
                                            try {
                                                // The file name carries a millisecond timestamp so
                                                // repeated captures do not overwrite each other;
                                                // nothing here deletes these cache files.
                                                val outFile = File(context.cacheDir, "cover_captured_${System.currentTimeMillis()}.jpg")
                                                FileOutputStream(outFile).use { out ->
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                                                }
                                                bitmap.recycle()
                                                result.success(outFile.absolutePath)
                                            } catch (e: Exception) {
                                                bitmap.recycle()
                                                fallbackCapture(nleJson, timeMs, result)
                                            }
                                        } else {
                                            bitmap.recycle()
                                            fallbackCapture(nleJson, timeMs, result)
                                        }
                                    },
                                    mainHandler
                                )
                            } catch (e: Exception) {
                                fallbackCapture(nleJson, timeMs, result)
                            }
                        } else {
                            fallbackCapture(nleJson, timeMs, result)
                        }
                    }, 100L)
                } else {
                    fallbackCapture(nleJson, timeMs, result)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Decodes on a new thread and posts each answer back through mainHandler to the main looper.
     * Every failure, including a missing file or no usable item, answers success with null rather
     * than an error.
     */
    private fun fallbackCapture(nleJson: String?, timeMs: Long, result: MethodChannel.Result) {
        Thread {
            try {
                // A JSON passed with the call takes precedence over the cached project.
                val json = nleJson ?: lastNleJson
                if (json.isNullOrEmpty()) {
                    mainHandler.post { result.success(null) }
                    return@Thread
                }

                val project = AndroidNleProjectParser.parse(context, json)
                
                // Find media URI at timeMs
                val videoTrack = project.tracks.firstOrNull { it.type == AndroidNleTrackType.VIDEO }
                val allItems = project.tracks.flatMap { it.items }
                
                // Heuristic: Find the best available asset at this timestamp.
                // If it's a video clip, we use the time offset within this clip.
                // If it's an image, we can just use its file path directly!
                val activeItem = videoTrack?.items?.firstOrNull { item ->
                    timeMs >= item.startTimeMs && timeMs < (item.startTimeMs + item.durationMs)
                } ?: allItems.firstOrNull { item ->
                    timeMs >= item.startTimeMs && timeMs < (item.startTimeMs + item.durationMs) && !item.filePath.isNullOrEmpty()
                } ?: videoTrack?.items?.firstOrNull { !it.filePath.isNullOrEmpty() } 
                   ?: allItems.firstOrNull { !it.filePath.isNullOrEmpty() }

                val path = activeItem?.filePath
                // If the first rule picks a covering video item with an empty path, the search
                // does not continue and the answer is null.
                if (path.isNullOrEmpty() || activeItem == null) {
                    Log.w(TAG, "fallbackCapture: No valid media item found at time $timeMs")
                    mainHandler.post { result.success(null) }
                    return@Thread
                }

                val file = File(path)
                if (!file.exists()) {
                    Log.w(TAG, "fallbackCapture: File does not exist: $path")
                    mainHandler.post { result.success(null) }
                    return@Thread
                }

                // Check if it is a photo/image
                val isImage = activeItem.isImage || path.endsWith(".jpg", true) || path.endsWith(".jpeg", true) || path.endsWith(".png", true)
                if (isImage) {
                    mainHandler.post { result.success(file.absolutePath) }
                    return@Thread
                }

                // If it's a video, calculate the actual media time offset to fetch the frame
                val sourceOffsetMs = ((timeMs - activeItem.startTimeMs).coerceAtLeast(0L) * activeItem.speed).toLong()
                val targetTimeUs = (activeItem.trimStartMs + sourceOffsetMs) * 1000L

                val retriever = MediaMetadataRetriever()
                var resultPath: String? = null
                try {
                    retriever.setDataSource(file.absolutePath)
                    // Tries the exact closest frame first, then the nearest sync frame, then the
                    // retriever's default frame; if all three fail, resultPath stays null.
                    var bitmap = retriever.getFrameAtTime(targetTimeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                    if (bitmap == null) {
                        bitmap = retriever.getFrameAtTime(targetTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    }
                    if (bitmap == null) {
                        bitmap = retriever.getFrameAtTime() // Get first frame
                    }

                    if (bitmap != null) {
                        val outFile = File(context.cacheDir, "cover_fallback_${System.currentTimeMillis()}.jpg")
                        FileOutputStream(outFile).use { out ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                        }
                        bitmap.recycle()
                        resultPath = outFile.absolutePath
                    }
                } finally {
                    // The retriever is released on every path, and an exception while releasing is
                    // ignored.
                    try { retriever.release() } catch (ignored: Exception) {}
                }

                // Runs on the main looper; reached whether a frame was written or not.
                mainHandler.post { result.success(resultPath) }
            } catch (e: Exception) {
                Log.e(TAG, "fallbackCapture failed: ${e.message}", e)
                mainHandler.post { result.success(null) }
            }
        }.start()
    }

    companion object {
        private const val TAG = "AndroidNlePreview"
        private const val CHANNEL_NAME = "com.obnovel.mongol_video_cut/preview_control"

        /**
         * Volatile so that the unsynchronized first read in get sees an instance published by
         * another thread.
         */
        @Volatile
        private var instance: AndroidNlePreviewManager? = null

        /**
         * Double-checked locking ensures only one instance is created. Storing the application
         * context keeps the singleton from holding on to an Activity.
         */
        fun get(context: Context): AndroidNlePreviewManager {
            return instance ?: synchronized(this) {
                instance ?: AndroidNlePreviewManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
