/*
 * Serves both as a JUnit test and as a console entry point. `main` runs the `play` test under the
 * Robolectric runner, so the Android environment exists before MainActivity starts. `play` then
 * reads commands from standard input and forwards each one to the "willy/phone" channel through
 * `call`, which waits for the reply while pumping the main looper. Replies and calls coming from
 * the app are printed as single lines, using `toJson` for output and `fromJson` for parsing. Other
 * tests reuse `call` and `Answer` to talk to the app as Dart would.
 */
package com.example.willy_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: runs MainActivity in Robolectric and plays the Dart side. Each line on
 * standard input is "METHOD {json arguments}"; it prints each reply and each call the app makes
 * on the "willy/phone" channel.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    public static void main(String[] args) {
        // Running the class through JUnitCore, rather than calling `play` directly, is what gets
        // the Robolectric runner to set up the simulated Android.
        org.junit.runner.Result result = new JUnitCore().run(StartMain.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only if `play` passed; each failure's stack trace goes to standard
        // error first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        // Prints every call the app sends toward Dart, for example "call refresh null" when the
        // call has no arguments.
        dart.setDartSide((channel, call, result) -> System.out.println("call " + call.method + " " + toJson(call.arguments)));
        controller.start().resume();
        // Runs the work posted during resume, so its calls are printed before the first command is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Splits on the first space only, so the JSON may itself contain spaces. For example,
            // "phoneAction {\"action\":\"phone_skills_status\",\"args\":{}}" gives the method and
            // one JSON text.
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            try {
                // A line with no second part sends null arguments; otherwise the first JSON value
                // is turned into plain Java maps, lists and scalars.
                Object arguments = parts.length < 2 ? null : fromJson(new JSONTokener(parts[1]).nextValue());
                System.out.println(call(dart, parts[0], arguments).line);
            } catch (Exception e) {
                // Bad JSON or an interrupted wait is printed as an error line, and the loop goes
                // on to the next command.
                System.out.println("error " + parts[0] + " " + e);
            }
        }
        // End of input shuts the activity down in lifecycle order.
        controller.pause().stop().destroy();
    }

    /** The app's answer to one call: its value and the line that prints it. */
    static final class Answer implements MethodChannel.Result {
        final String method;
        /**
         * Volatile because the reply may be written from another thread while `call` polls on the
         * test thread. `line` is set last in `success`, so once `line` is non-null, `value` can be
         * read.
         */
        volatile Object value;
        volatile String line;

        Answer(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            value = result;
            line = "reply " + method + " " + toJson(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            // On an error or a not-implemented reply, `value` stays null and only `line` tells
            // what happened.
            line = "error " + method + " " + code + ": " + message;
        }

        @Override
        public void notImplemented() {
            line = "notImplemented " + method;
        }
    }

    /** Calls the app's channel as the Dart side does and runs the main looper until it answers (90 s at most). */
    static Answer call(DartExecutor dart, String method, Object arguments) throws InterruptedException {
        Answer answer = new Answer(method);
        dart.callFromDart("willy/phone", new MethodCall(method, arguments), answer);
        // Idles the main looper on every pass, so work the app posts in order to answer can run;
        // the 10 ms sleep leaves room for replies coming from other threads.
        for (long end = System.currentTimeMillis() + 90_000; answer.line == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (answer.line == null) {
            // On a timeout, `value` stays null and the printed line names the method.
            answer.line = "no answer to " + method;
        }
        return answer;
    }

    static String toJson(Object value) {
        // `wrap` turns maps, lists and arrays into JSON objects. A String comes back unchanged, so
        // it is quoted here to print as a JSON string instead of bare text.
        Object json = JSONObject.wrap(value);
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    /**
     * Walks the tokener's value recursively. Objects become LinkedHashMaps, which keep the order
     * of the key iterator, arrays become ArrayLists, JSON null becomes Java null, and numbers,
     * strings and booleans are passed through unchanged.
     */
    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
