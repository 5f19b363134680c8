/*
 * When run, packs the trigger, the command and the full recognized text into one map and sends it
 * as the "wakeWordCommand" method call on the activity's channel.
 */
package app.audio;

import com.example.willy_mobile.MainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a command heard after the wake word to the Dart side on MainActivity's channel.
 */
public final class CommandRunnable implements Runnable {
    private final MainActivity activity;
    private final String trigger;
    private final String command;
    private final String fullText;

    public CommandRunnable(MainActivity activity, String trigger, String command, String fullText) {
        this.activity = activity;
        this.trigger = trigger;
        this.command = command;
        this.fullText = fullText;
    }

    @Override
    public final void run() {
        // These three keys are the argument names the receiving side reads, so renaming one breaks
        // it there.
        Map<String, Object> args = new HashMap<>();
        args.put("command", command);
        args.put("trigger", trigger);
        args.put("fullText", fullText);
        activity.channel.invokeMethod("wakeWordCommand", args);
    }
}
