/* Stand-in for androidx.media3 (not served here): receives an export's progress, 0 to 100. */
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
