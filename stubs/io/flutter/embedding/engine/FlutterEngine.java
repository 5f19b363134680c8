/*
 * Stand-in for the Flutter engine (the host, not served by any registry here): it only owns the
 * DartExecutor through which the channels reach the Dart side.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
