// Stands in for Flutter's embedding (io.flutter), which no registry here serves: makes a platform
// view for each view that the Dart side creates. The codec is not used: creation args pass as they are.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
