/* Stand-in for androidx.media3 (not served here): an immutable width and height. */
package androidx.media3.common.util;

import androidx.annotation.Nullable;

public final class Size {
    private final int width;
    private final int height;

    /**
     * Negative values are kept here; Media3's Size rejects any besides C.LENGTH_UNSET.
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
