/*
 * Runnable whose which code picks one action on the main activity: zero calls refresh, and any
 * other value sends the activity's task to the background.
 */
package app.audio;

import com.example.willy_mobile.MainActivity;

public final class ActivityTask implements Runnable {
    public final int which;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.which != 0) {
            try {
                // Any exception thrown by moveTaskToBack is caught and dropped, so the task just
                // ends; the refresh branch has no such guard.
                this.activity.moveTaskToBack(true);
            } catch (Exception ignored) {
            }
        } else {
            this.activity.refresh();
        }
    }
}
