package app.transfer;

/** A transfer whose progress a ProgressListener hears. */
public interface Transfer {
}
