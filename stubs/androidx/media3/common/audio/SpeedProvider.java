/* Stand-in for androidx.media3 (not served here): gives the playback speed at each point of an item. */
package androidx.media3.common.audio;

public interface SpeedProvider {
    float getSpeed(long timeUs);

    /** The next time the speed changes, or {@link androidx.media3.common.C#TIME_UNSET} if it never does. */
    long getNextSpeedChangeTimeUs(long timeUs);
}
