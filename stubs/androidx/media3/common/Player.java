/* Stand-in for androidx.media3 (not served here): the player interface, reduced to what the project calls. */
package androidx.media3.common;

import android.view.SurfaceView;
import androidx.annotation.Nullable;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Receives player events. Every method does nothing unless overridden. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    void seekTo(long positionMs);

    boolean isPlaying();

    boolean getPlayWhenReady();

    int getPlaybackState();

    /** The playback position in milliseconds. */
    long getCurrentPosition();

    /** The duration in milliseconds, or {@link C#TIME_UNSET} when unknown. */
    long getDuration();

    PlaybackParameters getPlaybackParameters();

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    float getVolume();

    void setVolume(float volume);

    void setVideoSurfaceView(@Nullable SurfaceView surfaceView);

    void clearVideoSurfaceView(@Nullable SurfaceView surfaceView);
}
