/*
 * Stand-in for Play services' TaskCompletionSource and its Task (not served by any registry here):
 * a task that is settled once, with a value or a failure, and can be awaited or listened to.
 */
package tasks;

import java.util.concurrent.CompletableFuture;

public class TaskCompletion<T> {
    /** The task this source settles. */
    public final CompletableFuture<T> task = new CompletableFuture<>();

    public void succeed(T result) {
        task.complete(result);
    }

    public void fail(Exception e) {
        task.completeExceptionally(e);
    }
}
