// Stands in for Flutter's embedding (io.flutter), which no registry here serves: holds the registry
// of platform view factories.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
