/* Stand-in for androidx.media3 (not served here): the marker interface for video effects. */
package androidx.media3.common;

public interface Effect {}
