// Stands in for Flutter's embedding (io.flutter), which no registry here serves: a native view
// that Flutter embeds, and disposes when the Dart widget goes away.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
