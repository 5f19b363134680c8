package app.audio;

import app.transfer.ProgressListener;
import app.transfer.Transfer;
import com.example.willy_mobile.MainActivity;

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
                D.z0_2 channel = ((MainActivity) this.target).channel;
                // With no channel, the update is dropped, not queued.
                if (channel != null) {
                    V2.g_2[] args = new V2.g_2[3];
                    args[0] = new V2.g_2("id", (String) this.subject);
                    args[1] = new V2.g_2("done", Long.valueOf(this.done));
                    args[2] = new V2.g_2("total", Long.valueOf(this.total));
                    channel.C("onTransferProgress", W2.w_2.e0(args), null);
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
