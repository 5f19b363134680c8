package splitting;

import app.text.MathUtil;

/**
 * How a StringSplitIterator splits: its trimmer and the most tokens it gives (0 or less for no
 * limit).
 */
public final class EventQueue {
    public final MathUtil matcher;
    public final int limit;

    public EventQueue(MathUtil matcher, int limit) {
        this.matcher = matcher;
        this.limit = limit;
    }
}
