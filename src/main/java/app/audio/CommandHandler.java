package app.audio;

import com.example.willy_mobile.MainActivity;

import java.util.NoSuchElementException;

public final class CommandHandler implements i3.p_2 {
    public final int which;
    public final Object target;

    public CommandHandler(int which, Object target) {
        this.which = which;
        this.target = target;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        V2.g_2 pair;
        int i = this.which;
        if (i == 0) {
            String command = (String) obj;
            Long duration = (Long) obj2;
            boolean flag = MainActivity.flag;
            j3.g_2.e(command, "command");
            MainActivity activity = (MainActivity) this.target;
            activity.runOnUiThread(new D.a_2(activity, command, duration, 11));
            return V2.n_2.a;
        } else if (i != 1) {
            int count = ((Integer) obj).intValue();
            Z2.g_2 currentHolder = (Z2.g_2) obj2;
            Z2.h_2 key = currentHolder.getKey();
            Z2.g_2 existing = ((v3.u_2) this.target).l.j(key);
            if (key != r3.w_2.i) {
                if (currentHolder != existing) {
                    return Integer.MIN_VALUE;
                }
                return count + 1;
            }
            r3.a0_2 expected = (r3.a0_2) existing;
            r3.a0_2 actual = (r3.a0_2) currentHolder;
            while (true) {
                if (actual == null) {
                    actual = null;
                    break;
                } else if (actual == expected || !(actual instanceof w3.q_2)) {
                    break;
                } else {
                    w3.q_2 flowScoped = (w3.q_2) actual;
                    r3.o_2 parentJob = (r3.o_2) r3.l0_2.i.get(flowScoped);
                    actual = parentJob != null ? parentJob.getParent() : null;
                }
            }
            if (actual != expected) {
                String message = ("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + actual + ", expected child of " + expected + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString();
                throw new IllegalStateException(message);
            } else if (expected != null) {
                return count + 1;
            } else {
                return count;
            }
        } else {
            int startIndex = ((Integer) obj2).intValue();
            j3.g_2.e((CharSequence) obj, "$this$DelimitedRangesSequence");
            char[] chars = (char[]) this.target;
            j3.g_2.e((CharSequence) obj, "<this>");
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
                if (startIndex < 0) {
                    startIndex = 0;
                }
                int lastIndex = p3.e_2.n0((CharSequence) obj);
                boolean found = false;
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
                pair = new V2.g_2(Integer.valueOf(startIndex), 1);
            } else {
                pair = null;
            }
            return pair;
        }
    }
}
