package app.audio;

import app.transfer.ProgressListener;
import app.transfer.Transfer;
import com.example.willy_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

// kind 0 reports progress to the Flutter side, any other kind forwards it to a listener
public final class TransferProgressTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object subject;
    public final long done;
    public final long total;

    /**
     * Kind comes last here, although it is the first field.
     */
    public TransferProgressTask(Object target, Object subject, long done, long total, int kind) {
        this.kind = kind;
        this.target = target;
        this.subject = subject;
        this.done = done;
        this.total = total;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Kind 0 needs a MainActivity target and a String subject, or the casts throw
            // ClassCastException.
            case 0: {
                MethodChannel channel = ((MainActivity) this.target).channel;
                // With no channel, the update is dropped, not queued.
                if (channel != null) {
                    Pair[] args = new Pair[3];
                    args[0] = new Pair("id", (String) this.subject);
                    args[1] = new Pair("done", this.done);
                    args[2] = new Pair("total", this.total);
                    channel.invokeMethod("onTransferProgress", MapsKt.mapOf(args), null);
                }
                return;
            }
            // Every non-zero kind lands here and needs a ProgressListener target and a Transfer
            // subject.
            default: {
                long j = this.done;
                long j2 = this.total;
                ((ProgressListener) this.target).onProgress((Transfer) this.subject, j, j2);
                return;
            }
        }
    }
}
