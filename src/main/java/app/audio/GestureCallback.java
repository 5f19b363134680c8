/*
 * Reports the outcome of a dispatched accessibility gesture to a thread waiting on the latch.
 * Completion and cancellation each count the latch down once, but only completion sets the flag.
 * After await returns, the waiter reads the flag to tell the two outcomes apart.
 */
package app.audio;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GestureCallback extends AccessibilityService.GestureResultCallback {
    public final AtomicBoolean completed;
    public final CountDownLatch latch;

    public GestureCallback(AtomicBoolean atomicBoolean, CountDownLatch countDownLatch) {
        this.completed = atomicBoolean;
        this.latch = countDownLatch;
    }

    @Override
    public final void onCancelled(GestureDescription gesture) {
        this.latch.countDown();
    }

    @Override
    public final void onCompleted(GestureDescription gesture) {
        // The flag is set before countDown, so a thread released from await is sure to see true.
        this.completed.set(true);
        this.latch.countDown();
    }
}
