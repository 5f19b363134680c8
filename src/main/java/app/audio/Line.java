package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class Line {

    public final String sender;

    public final String text;

    public final long time;

    public Line(String sender, String text, long time) {
        this.sender = sender;
        this.text = text;
        this.time = time;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Line)) {
            return false;
        }
        Line that = (Line) obj;
        if (!Intrinsics.areEqual(this.sender, that.sender)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.text, that.text)) {
            return false;
        }
        return this.time == that.time;
    }

    public int hashCode() {
        // With a sender hash of 1, a text hash of 2 and time 3: (31*1 + 2)*31 + 3 = 1026. Sender
        // and text must be non-null.
        int hash = 31 * this.sender.hashCode();
        int hash2 = (hash + this.text.hashCode()) * 31;
        return hash2 + Long.hashCode(this.time);
    }

    public String toString() {
        return "Line(sender=" + this.sender + ", text=" + this.text + ", time=" + this.time + ')';
    }
}
