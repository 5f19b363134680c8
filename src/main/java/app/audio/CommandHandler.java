/*
 * Two-argument function with three behaviours picked by which. Code 0 posts a command and a
 * duration to the activity's UI thread. Code 1 finds the next delimiter character in a char
 * sequence and returns the index and a length of 1. Any other code is a fold step that compares
 * each coroutine context element with the flow collector's collectContext, counting those that
 * agree. For Job elements, that step throws if the emitting job is not the collector's own job.
 */
package app.audio;

import com.example.willy_mobile.MainActivity;

import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;
import steps.StepRunnable;

public final class CommandHandler implements Function2 {
    public final int which;
    public final Object target;

    public CommandHandler(int which, Object target) {
        this.which = which;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Pair pair;
        int i = this.which;
        if (i == 0) {
            String command = (String) obj;
            Long duration = (Long) obj2;
            // Only command is null-checked; duration is passed through to StepRunnable as given,
            // even if null.
            Intrinsics.checkNotNullParameter(command, "command");
            MainActivity activity = (MainActivity) this.target;
            // The work is queued with runOnUiThread instead of done here, so this returns Unit
            // straight away.
            activity.runOnUiThread(new StepRunnable(activity, command, duration, 11));
            return Unit.INSTANCE;
        } else if (i != 1) {
            // count is the running fold total; obj2 is the current context element, and it is
            // compared with the element stored under the same key in collectContext.
            int count = ((Integer) obj).intValue();
            CoroutineContext.Element currentHolder = (CoroutineContext.Element) obj2;
            CoroutineContext.Key key = currentHolder.getKey();
            CoroutineContext.Element existing = ((SafeCollector) this.target).collectContext.get(key);
            if (key != Job.Key) {
                if (currentHolder != existing) {
                    // A non-Job element that is not the same instance as the one in collectContext
                    // makes this step return Integer.MIN_VALUE instead of counting it.
                    return Integer.MIN_VALUE;
                }
                return count + 1;
            }
            Job expected = (Job) existing;
            Job actual = (Job) currentHolder;
            // Walks up from the emitting job through ScopeCoroutine parents until it reaches the
            // expected job or a job that is not a ScopeCoroutine, so an emission from a scope
            // nested in the collector's coroutine still counts as the same coroutine.
            while (true) {
                if (actual == null) {
                    actual = null;
                    break;
                } else if (actual == expected || !(actual instanceof ScopeCoroutine)) {
                    break;
                } else {
                    ScopeCoroutine flowScoped = (ScopeCoroutine) actual;
                    actual = flowScoped.getParent();
                }
            }
            // If the walk ends anywhere other than the expected job, the emission is from another
            // coroutine and an IllegalStateException is thrown.
            if (actual != expected) {
                String message = ("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + actual + ", expected child of " + expected + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString();
                throw new IllegalStateException(message);
            } else if (expected != null) {
                return count + 1;
            } else {
                // If both jobs resolve to null, the count is not changed.
                return count;
            }
        } else {
            // obj is the text being searched, obj2 the start index, and the target array holds the
            // delimiter characters.
            int startIndex = ((Integer) obj2).intValue();
            Intrinsics.checkNotNullParameter((CharSequence) obj, "$this$DelimitedRangesSequence");
            char[] chars = (char[]) this.target;
            Intrinsics.checkNotNullParameter((CharSequence) obj, "<this>");
            // For a single delimiter in a String, String.indexOf does the search directly.
            if (chars.length == 1 && (obj instanceof String)) {
                if (chars.length == 0) {
                    throw new NoSuchElementException("Array is empty.");
                } else if (chars.length == 1) {
                    char searchChar = chars[0];
                    startIndex = ((String) obj).indexOf(searchChar, startIndex);
                } else {
                    throw new IllegalArgumentException("Array has more than one element.");
                }
            } else {
                // A negative start is clamped to 0, then each index up to the last one is compared
                // with every delimiter, and the first match wins. Example: "a,b;c" with delimiters
                // ';' and ',' from 0 stops at index 1.
                if (startIndex < 0) {
                    startIndex = 0;
                }
                int lastIndex = StringsKt.getLastIndex((CharSequence) obj);
                boolean found = false;
                // For empty text lastIndex is -1, so the scan is skipped and the result becomes
                // -1, then null.
                if (startIndex <= lastIndex) {
                    int index = startIndex;
                    while (true) {
                        char charAt = ((CharSequence) obj).charAt(index);
                        for (char ch : chars) {
                            if (ch == charAt) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            startIndex = index;
                            break;
                        } else if (index != lastIndex) {
                            ++index;
                        } else {
                            break;
                        }
                    }
                }
                if (!found) {
                    startIndex = -1;
                }
            }
            if (startIndex >= 0) {
                // Every delimiter is one character, so the matched length is always 1.
                pair = new Pair(startIndex, 1);
            } else {
                pair = null;
            }
            return pair;
        }
    }
}
