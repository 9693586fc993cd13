/* Stand-in for androidx.media3 (not served here): the GL helper values the project's shader programs use. */
package androidx.media3.common.util;

public final class GlUtil {
    /** Components in a homogeneous coordinate (x, y, z, w). */
    public static final int HOMOGENEOUS_COORDINATE_VECTOR_SIZE = 4;

    private GlUtil() {}

    /** The four corners of the normalized device square, in triangle-strip order. */
    public static float[] getNormalizedCoordinateBounds() {
        return new float[] {
            -1, -1, 0, 1,
            1, -1, 0, 1,
            -1, 1, 0, 1,
            1, 1, 0, 1
        };
    }
}
