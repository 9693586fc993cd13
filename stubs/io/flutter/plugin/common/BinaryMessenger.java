// Stands in for Flutter's embedding (io.flutter), which no registry here serves. The messenger keeps
// each channel's handler by name; the Dart side sends method calls with send() and gets the reply
// through the Result it passes, and receives each invokeMethod through the listener it sets. No
// message encoding: objects pass as they are.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** The Dart side's end for the calls that the platform side makes with invokeMethod. */
    public interface DartListener {
        void onMethodCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    void invokeMethod(String channel, String method, Object arguments) {
        DartListener listener = dartListener;
        if (listener != null) listener.onMethodCall(channel, method, arguments);
    }

    /** Dart side: sends a method call to a channel; a channel with no handler is not implemented. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    /** Dart side: sets the listener that gets each invokeMethod. */
    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }
}
