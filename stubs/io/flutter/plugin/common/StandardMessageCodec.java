// Stands in for Flutter's embedding (io.flutter), which no registry here serves: the standard codec
// as a value to hand on; nothing is encoded here.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
