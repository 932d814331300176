/*
 * Blocking Future completed by activity events. The event thread calls onActivityEvent, which
 * stores either the named intermediate result or a failure and then opens a one-shot latch, while
 * callers block in get until it opens. A matching intermediate result or intermediate exception
 * also unregisters the listener from its emitter; a final result event, or a whole-activity
 * exception, records a failure. get rethrows a recorded failure inside an ExecutionException,
 * otherwise returns the stored result, which may be null. Cancellation is not supported.
 */
package com.vmware.ovfs.util;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.events.IntermediateExceptionActivityEvent;
import com.vmware.ovfs.activities.events.IntermediateResultActivityEvent;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.ActivityEventEmitter;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.events.ExceptionActivityEvent;
import com.vmware.vcloud.activity.events.ResultActivityEvent;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IntermediateResultListener<T> implements Future<T>,
        ActivityEventListener {

    private static final Logger logger = LoggerHelper
            .getLogger(IntermediateResultListener.class.getName());

    /**
     * Written by the event thread and read by threads in get. It is volatile and assigned before
     * the latch is counted down, so a released waiter sees the value.
     */
    private volatile T result = null;
    /**
     * get checks this before result, so a non-null failure always wins, and a null result by
     * itself does not mean failure.
     */
    private volatile RuntimeException failure;
    /**
     * Count of one: the first completing event opens it, and further countDown calls on an open
     * latch have no effect, so waiters are released at most once.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    private final String resultName;

    public IntermediateResultListener(String resultName) {
        this.resultName = resultName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityEvent(Object eventEmitter,
            ActivityEvent activityEvent) {
        if (activityEvent instanceof IntermediateResultActivityEvent) {
            IntermediateResultActivityEvent<?> event = (IntermediateResultActivityEvent<?>) activityEvent;

            // Intermediate results posted under other names are ignored and leave the latch
            // closed.
            if (event.getResultName().equals(resultName)) {
                logger.debug(
                        "Activity {0} posted intermediate result: {1}",
                        activityEvent.getSource(), resultName);
                // Stored before countDown so any thread released from await reads it. The cast is
                // unchecked, so a wrong payload type shows up only at the caller.
                result = (T) event.getResult();
                countDownLatch.countDown();
                // Remove listener. This ensures a listener will not be notified
                // more than once.
                if (eventEmitter instanceof ActivityEventEmitter) {
                    ActivityEventEmitter emitter = (ActivityEventEmitter) eventEmitter;
                    emitter.removeEventListener(this);
                }
            }

        } else if (activityEvent instanceof IntermediateExceptionActivityEvent) {
            IntermediateExceptionActivityEvent event = (IntermediateExceptionActivityEvent) activityEvent;
            if (event.getResultName().equals(resultName)) {
                // The ExecutionException is unwrapped so its cause, the step's real failure, is
                // what get later wraps again.
                Throwable cause = event.getExecutionException().getCause();
                logger.error(cause, "Activity threw exception.");

                // Checked causes are wrapped so the field keeps its single RuntimeException type.
                if (cause instanceof RuntimeException) {
                    this.failure = (RuntimeException) cause;
                } else {
                    this.failure = new RuntimeException(cause);
                }

                countDownLatch.countDown();
                if (eventEmitter instanceof ActivityEventEmitter) {
                    ActivityEventEmitter emitter = (ActivityEventEmitter) eventEmitter;
                    emitter.removeEventListener(this);
                }
            }

        } else if (activityEvent instanceof ResultActivityEvent) {
            // A final result event counts as the activity completing without the named result.
            // VapiErrorBuilder's InternalServerError is assigned directly to the RuntimeException
            // field.
            failure = VapiErrorBuilder.build(InternalServerError.class,
                    MessageKeys.unexpected_error_activity_completed_without_result,
                    resultName);
            logger.warn(failure, "");
            countDownLatch.countDown();
        } else if (activityEvent instanceof ExceptionActivityEvent) {
            // Not filtered by result name, and stored as the exception itself rather than its
            // cause.
            ExceptionActivityEvent event = (ExceptionActivityEvent) activityEvent;
            if (event.getException() instanceof RuntimeException) {
                failure = (RuntimeException) event.getException();
            } else {
                failure = new RuntimeException(event.getException());
            }
            countDownLatch.countDown();
        }

    }

    /**
     * Does nothing and returns false; only an event can open the latch.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Not supported
        return false;
    }

    @Override
    public boolean isCancelled() {
        // Not supported
        return false;
    }

    /**
     * True once the first completing event has opened the latch, whether it recorded a result or a
     * failure.
     */
    @Override
    public boolean isDone() {
        if (countDownLatch.getCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Blocks with no time limit until an event opens the latch; an interrupt surfaces as
        // InterruptedException.
        countDownLatch.await();
        if (this.failure != null) {
            throw new ExecutionException(failure);
        } else {
            return result;
        }

    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {

        // await returns false if the latch is still closed when time runs out; for example, get(5,
        // SECONDS) with no event in five seconds throws TimeoutException.
        if (!countDownLatch.await(timeout, unit)) {
            throw new TimeoutException();
        } else {
            // The latch is already open here, so get() returns or throws at once without waiting
            // again.
            return get();
        }
    }

    public String getResultName() {
        return this.resultName;
    }

}
