package logs;

import android.util.Log;

/**
 * The app's log helper: a prefixed warning under a tag, and plain string joining for messages.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }

    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
