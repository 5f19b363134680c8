package reporting;

import android.util.Log;

public final class ErrorReporter {

    /**
     * Logs throwable as an error under label.
     */
    public static void report(String label, Throwable throwable) {
        Log.e(label, throwable.getMessage(), throwable);
    }
}
