/*
 * Stand-in for the Flutter engine's BinaryMessenger (the host, not served by any registry here),
 * reduced to the method calls the app's channels make.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
