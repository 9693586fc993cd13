// Stands in for Flutter's embedding (io.flutter), which no registry here serves: the executor only
// holds the messenger that joins the platform channels to the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
