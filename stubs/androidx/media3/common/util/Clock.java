/* Stand-in for androidx.media3 (not served here): a source of time; DEFAULT reads android.os.SystemClock. */
package androidx.media3.common.util;

import android.os.SystemClock;

public interface Clock {
    Clock DEFAULT = SystemClock::uptimeMillis;

    /** Milliseconds since boot, not counting deep sleep. */
    long uptimeMillis();
}
