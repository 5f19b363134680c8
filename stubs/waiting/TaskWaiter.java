/*
 * Stand-in for Play services' Tasks.await (not served by any registry here): blocks until a task
 * is settled and gives its value, or throws ExecutionException with the task's failure as cause.
 */
package waiting;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class TaskWaiter {
    private TaskWaiter() {
    }

    public static <T> T await(CompletableFuture<T> task) throws ExecutionException, InterruptedException {
        return task.get();
    }
}
