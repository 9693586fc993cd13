/* Stand-in for androidx.media3 (not served here): the playback speed of a player. */
package androidx.media3.common;

import androidx.annotation.Nullable;

/**
 * Only speed is held here; Media3's class also holds a pitch and compares it in equals.
 */
public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    public final float speed;

    public PlaybackParameters(float speed) {
        if (!(speed > 0)) {
            throw new IllegalArgumentException("speed must be > 0: " + speed);
        }
        this.speed = speed;
    }

    public PlaybackParameters withSpeed(float speed) {
        return new PlaybackParameters(speed);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof PlaybackParameters && ((PlaybackParameters) o).speed == speed;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(speed);
    }

    @Override
    public String toString() {
        return "PlaybackParameters(speed=" + speed + ")";
    }
}
