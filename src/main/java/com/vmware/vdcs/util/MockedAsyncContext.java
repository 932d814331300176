/*
 * Acts as both an AsyncContext and a Future, so a vAPI asynchronous completion can be awaited
 * synchronously. setResult or setError stores the outcome, marks it available and wakes waiters
 * under the object's monitor. getResult, getError and get() wait at most WAIT_TIME_MS, while
 * get(timeout, unit) waits for the time it is given. In the first three, a timeout or interruption
 * is recorded as the error rather than thrown. Cancellation is never possible.
 */
package com.vmware.vdcs.util;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.std.Progress;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class MockedAsyncContext<T> extends AsyncContext<T> implements
        Future<T> {

    // Result object
    private T result = null;

    // Error object
    private RuntimeException error = null;

    // is result available
    private volatile boolean resultAvailable = false;

    // Last reported progress
    private final AtomicReference<Progress> progress = new AtomicReference<Progress>();

    // Time (ms) to wait for a done Future
    private static final long WAIT_TIME_MS = Long.getLong("vdc.wait.timeout",
            600000L);

    @Override
    public synchronized void setResult(T result) {
        // If both setters are called, in either order, both fields keep their values, and get()
        // reports the error because it checks the error first.
        this.result = result;
        this.resultAvailable = true;
        this.notifyAll();
    }

    @Override
    public synchronized void setError(RuntimeException ex) {
        this.error = ex;
        this.resultAvailable = true;
        this.notifyAll();
    }

    public synchronized void updateProgress(Progress progress) {
        this.progress.set(progress);
    }

    /**
     * Must run while holding the monitor, because wait() requires it; every caller in this class
     * is synchronized.
     */
    private void waitForResult() {
        /*
         * Wait for result.
         *
         * We wait at most WAIT_TIME_MS. If no result has arrived by then
         * the wait times out and the error is set to a RuntimeException.
         */

        long timeout = WAIT_TIME_MS;
        // startTime is reset after each wake-up, so each pass subtracts only the time since the
        // previous wake. For example, with a 600000 ms budget, an early wake after 1000 ms leaves
        // 599000 ms.
        long startTime = System.currentTimeMillis();

        while (!resultAvailable) {
            try {
                // Unlock the object lock and wait for a result.
                wait(timeout);

                if (!resultAvailable) {
                    // Woke up without a result - wait again for the remaining time.
                    long endTime = System.currentTimeMillis();
                    timeout -= endTime - startTime;
                    // A timeout records the error but leaves resultAvailable false. isDone
                    // therefore still returns false, and a later getter call waits for the full
                    // period again.
                    if (timeout <= 0) {
                        error = new RuntimeException(
                                MockedAsyncContext.class.getName()
                                        + " timeout, waited " + WAIT_TIME_MS
                                        + " ms");
                        break;
                    }
                    startTime = endTime;
                } else {
                    // Got result
                    break;
                }
            } catch (InterruptedException ex) {
                // Interruption ends the wait. If no outcome has arrived, an error whose cause is
                // the InterruptedException is recorded in place of a result.
                if (!resultAvailable) {
                    // did not receive result.
                    error = new RuntimeException(
                            MockedAsyncContext.class.getName()
                                    + " wait interrupted.");
                    error.initCause(ex);
                }
                break;
            }
        }
    }

    public synchronized T getResult() {
        waitForResult();
        return result;
    }

    public synchronized RuntimeException getError() {
        waitForResult();
        return error;
    }

    /* Future<T> interface */

    @Override
    public synchronized T get() throws InterruptedException, ExecutionException {
        waitForResult();

        // A timeout or interruption recorded by waitForResult is stored in error, so it surfaces
        // here as an ExecutionException.
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    public synchronized boolean isDone() {
        return resultAvailable;
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        long timeoutMillis = unit.toMillis(timeout);
        // The fixed deadline means that each wake-up without a result waits only for the time that
        // remains. A zero or negative timeout skips waiting and throws TimeoutException unless the
        // outcome is already available.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!resultAvailable && timeoutMillis > 0) {
            this.wait(timeoutMillis);
            timeoutMillis = deadline - System.currentTimeMillis();
        }
        if (resultAvailable) {
            if (error != null) {
                throw new ExecutionException(error);
            }
            return result;
        }
        throw new TimeoutException();
    }

    /* Dummy methods required */

    public InvocationContext getInvocationContext() {
        // Always returns null, so callers cannot get an invocation context from this class.
        return null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // not cancelable
        return false;
    }

    @Override
    public boolean isCancelled() {
        // not cancelable
        return false;
    }

}
