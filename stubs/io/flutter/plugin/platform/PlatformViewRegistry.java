// Stands in for Flutter's embedding (io.flutter), which no registry here serves: view factories by
// view type; the Dart side gets a factory by its type to create a view.
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** Returns false, keeping the first factory, when the view type is already registered. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** Dart side: the factory registered for a view type, or null. */
    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
