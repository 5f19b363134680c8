/*
 * Stand-in for firebase_core's FlutterFirebasePlugin (the FlutterFire plugin library, not served by
 * any registry here): the pool the Firebase plugins run their work on, and the auth domains set per
 * app name.
 */
package io.flutter.plugins.firebase.core;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FlutterFirebasePlugin {
    public static final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    public static final HashMap<String, String> customAuthDomain = new HashMap<>();

    private FlutterFirebasePlugin() {
    }
}
