/* Stand-in for androidx.media3 (not served here): the switch for effect debug tracing. */
package androidx.media3.effect;

public final class DebugTraceUtil {
    public static boolean enableTracing;

    private DebugTraceUtil() {}
}
