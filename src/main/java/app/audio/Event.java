package app.audio;

public final class Event {
    public final String pkg;
    public final String chat;
    public final String sender;
    public final String text;
    public final long postedAt;
    public final boolean exact;

    public Event(String pkg, String chat, String sender, String text, long postedAt, boolean exact) {
        this.pkg = pkg;
        this.chat = chat;
        this.sender = sender;
        this.text = text;
        this.postedAt = postedAt;
        this.exact = exact;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Event)) {
            return false;
        }
        Event that = (Event) obj;
        // All string fields must be non-null, since equals and hashCode call methods on them
        // directly.
        if (!this.pkg.equals(that.pkg)) {
            return false;
        }
        if (!this.chat.equals(that.chat)) {
            return false;
        }
        if (!this.sender.equals(that.sender)) {
            return false;
        }
        if (!this.text.equals(that.text)) {
            return false;
        }
        // The time must match exactly, and exact is part of equality, so otherwise identical
        // events can differ.
        if (this.postedAt != that.postedAt) {
            return false;
        }
        return this.exact == that.exact;
    }

    public int hashCode() {
        int hash = 31 * this.pkg.hashCode();
        int hash2 = (hash + this.chat.hashCode()) * 31;
        int hash3 = (hash2 + this.sender.hashCode()) * 31;
        int hash4 = (hash3 + this.text.hashCode()) * 31;
        int hash5 = (hash4 + Long.hashCode(this.postedAt)) * 31;
        return hash5 + Boolean.hashCode(this.exact);
    }

    public String toString() {
        return "Event(pkg=" + this.pkg + ", chat=" + this.chat + ", sender=" + this.sender + ", text=" + this.text + ", postedAt=" + this.postedAt + ", exact=" + this.exact + ')';
    }
}
