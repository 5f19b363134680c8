package app.audio;

import kotlin.Pair;

/**
 * A failure whose message is meant for the user, with detail pairs that go into the error result.
 */
public final class ErrorListException extends RuntimeException {
    public final Pair[] details;

    public ErrorListException(String message, Pair... details) {
        super(message);
        this.details = details;
    }
}
