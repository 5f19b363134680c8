package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class RecentNotification {

    public final String key;

    public final String app;

    public final String pkg;

    public final String title;

    public final String text;

    public final long time;

    public RecentNotification(String key, String app, String pkg, String title, String text, long time) {
        Intrinsics.checkNotNullParameter(app, "app");
        this.key = key;
        this.app = app;
        this.pkg = pkg;
        this.title = title;
        this.text = text;
        this.time = time;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecentNotification)) {
            return false;
        }
        RecentNotification that = (RecentNotification) obj;
        if (!Intrinsics.areEqual(this.key, that.key)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.app, that.app)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pkg, that.pkg)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, that.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.text, that.text)) {
            return false;
        }
        return this.time == that.time;
    }

    public int hashCode() {
        // Fields are folded in declaration order as h = h*31 + field hash, so reordering fields
        // changes every hash. A null key, pkg, title or text counts as 0.
        int hash = 31 * (this.key == null ? 0 : this.key.hashCode());
        int hash2 = (hash + this.app.hashCode()) * 31;
        int hash3 = (hash2 + (this.pkg == null ? 0 : this.pkg.hashCode())) * 31;
        int hash4 = (hash3 + (this.title == null ? 0 : this.title.hashCode())) * 31;
        int hash5 = (hash4 + (this.text == null ? 0 : this.text.hashCode())) * 31;
        return hash5 + Long.hashCode(this.time);
    }

    public String toString() {
        return "RecentNotification(key=" + this.key + ", app=" + this.app + ", pkg=" + this.pkg + ", title=" + this.title + ", text=" + this.text + ", time=" + this.time + ')';
    }
}
