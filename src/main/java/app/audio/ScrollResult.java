package app.audio;

import java.util.List;

/**
 * Holds a status, message, ok flag and shown list, with no checks on any field.
 */
public final class ScrollResult {
    public final int status;
    public final String message;
    public final boolean ok;
    public final List shown;

    public ScrollResult(int status, String message, boolean ok, List shown) {
        this.status = status;
        this.message = message;
        this.ok = ok;
        this.shown = shown;
    }
}
