/* Stand-in for androidx.media3 (not served here): a player of a Composition with no decoding or rendering; it keeps the state a real player would and tells its listeners on the main looper. */
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.Clock;
import java.io.FileNotFoundException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * prepare() checks that every input file exists (READY) or reports an
 * ERROR_CODE_IO_FILE_NOT_FOUND error (IDLE). While playing, the position moves with the main
 * looper's clock times the speed, up to the composition's duration, where the state becomes
 * ENDED. Every listener call is posted on the main looper.
 */
public final class CompositionPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::onExpectedEnd;

    @Nullable private Composition composition;
    @Nullable private SurfaceView videoSurfaceView;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private float volume = 1f;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    /** The position at {@link #anchorUptimeMs}. */
    private long anchorPositionMs;
    private long anchorUptimeMs;

    private CompositionPlayer() {
        anchorUptimeMs = now();
    }

    public static final class Builder {
        public Builder(Context context) {}

        public CompositionPlayer build() {
            return new CompositionPlayer();
        }
    }

    /** Holds the composition and moves to position 0, idle until the next prepare(). */
    public void setComposition(Composition composition) {
        if (released) {
            return;
        }
        boolean wasPlaying = isPlaying();
        this.composition = composition;
        anchorPositionMs = 0;
        anchorUptimeMs = now();
        setState(STATE_IDLE);
        afterChange(wasPlaying);
    }

    @Nullable
    public Composition getComposition() {
        return composition;
    }

    @Override
    public void prepare() {
        if (released || composition == null) {
            return;
        }
        checkInputs(isPlaying());
    }

    private void checkInputs(boolean wasPlaying) {
        rebase();
        String missing = CompositionInputs.findMissingInput(composition);
        if (missing == null) {
            anchorPositionMs = Math.min(anchorPositionMs, durationMsOrZero());
            setState(STATE_READY);
        } else {
            PlaybackException error = new PlaybackException(
                    "Input file not found: " + missing,
                    new FileNotFoundException(missing),
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            post(l -> l.onPlayerError(error));
            setState(STATE_IDLE);
        }
        afterChange(wasPlaying);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    private void setPlayWhenReady(boolean playWhenReady) {
        if (released) {
            return;
        }
        boolean wasPlaying = isPlaying();
        rebase();
        this.playWhenReady = playWhenReady;
        afterChange(wasPlaying);
    }

    @Override
    public void stop() {
        if (released) {
            return;
        }
        boolean wasPlaying = isPlaying();
        rebase();
        setState(STATE_IDLE);
        afterChange(wasPlaying);
    }

    /** Stops for good: later calls do nothing and no listener is told anything more. */
    @Override
    public void release() {
        if (released) {
            return;
        }
        rebase();
        released = true;
        playbackState = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public boolean isReleased() {
        return released;
    }

    /** Moves to the position, kept within 0..duration; an ended player becomes READY again. */
    @Override
    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        boolean wasPlaying = isPlaying();
        anchorPositionMs = Math.max(0, Math.min(positionMs, durationMsOrZero()));
        anchorUptimeMs = now();
        if (playbackState == STATE_ENDED) {
            setState(STATE_READY);
        }
        afterChange(wasPlaying);
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) {
            return anchorPositionMs;
        }
        long advancedMs = (long) ((now() - anchorUptimeMs) * (double) playbackParameters.speed);
        return Math.min(anchorPositionMs + advancedMs, durationMsOrZero());
    }

    /** The composition's duration in ms, or C.TIME_UNSET when there is no composition. */
    @Override
    public long getDuration() {
        return composition == null
                ? C.TIME_UNSET
                : CompositionDurations.compositionDurationUs(composition) / 1000;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (released) {
            return;
        }
        boolean wasPlaying = isPlaying();
        rebase();
        this.playbackParameters = playbackParameters;
        afterChange(wasPlaying);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        videoSurfaceView = surfaceView;
    }

    /** Clears the surface view only if it is the one set. */
    @Override
    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        if (surfaceView != null && surfaceView == videoSurfaceView) {
            videoSurfaceView = null;
        }
    }

    @Nullable
    public SurfaceView getVideoSurfaceView() {
        return videoSurfaceView;
    }

    @Override
    public void addListener(Listener listener) {
        if (!released) {
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private long now() {
        return Clock.DEFAULT.uptimeMillis();
    }

    private long durationMsOrZero() {
        return composition == null ? 0 : getDuration();
    }

    /** Fixes the current position as the anchor, so later changes of speed or state start from it. */
    private void rebase() {
        anchorPositionMs = getCurrentPosition();
        anchorUptimeMs = now();
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            post(l -> l.onPlaybackStateChanged(state));
        }
    }

    /** Tells listeners when isPlaying changed, and schedules the end of playback. */
    private void afterChange(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            post(l -> l.onIsPlayingChanged(playing));
        }
        handler.removeCallbacks(endCheck);
        if (playing) {
            long remainingMs = durationMsOrZero() - anchorPositionMs;
            long delayMs = (long) Math.ceil(Math.max(0, remainingMs) / (double) playbackParameters.speed);
            handler.postDelayed(endCheck, delayMs);
        }
    }

    private void onExpectedEnd() {
        if (released || !isPlaying()) {
            return;
        }
        rebase();
        if (anchorPositionMs >= durationMsOrZero()) {
            setState(STATE_ENDED);
        }
        afterChange(true);
    }

    private interface ListenerCall {
        void call(Listener listener);
    }

    private void post(ListenerCall call) {
        handler.post(() -> {
            for (Listener listener : listeners) {
                call.call(listener);
            }
        });
    }
}
