// Stands in for Flutter's embedding (io.flutter), which no registry here serves: a codec type only;
// nothing is encoded here, objects pass as they are.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
