package app.transfer;

/** Hears how far a transfer has got: bytes done out of total. */
public interface ProgressListener {
    void onProgress(Transfer transfer, long done, long total);
}
