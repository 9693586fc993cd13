/* Stand-in for androidx.media3 (not served here): the constants of androidx.media3.common.C that the project uses. */
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
    public static final int RATE_UNSET_INT = Integer.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;

    public static final int ENCODING_PCM_8BIT = 3;
    public static final int ENCODING_PCM_16BIT = 2;
    public static final int ENCODING_PCM_24BIT = 21;
    public static final int ENCODING_PCM_32BIT = 22;
    public static final int ENCODING_PCM_FLOAT = 4;

    private C() {}
}
