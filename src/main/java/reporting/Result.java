package reporting;

/**
 * The outcome of a call: failed, with its cause, or not.
 */
public final class Result {
    public final boolean failed;
    public final Throwable cause;

    public Result(boolean failed, Throwable cause) {
        this.failed = failed;
        this.cause = cause;
    }
}
