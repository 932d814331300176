/*
 * Bridges activity events to a vAPI AsyncContext by waiting for one named intermediate result. It
 * completes the context with that result, or with an error when the matching intermediate step
 * fails, when the whole activity fails, or when a final result event arrives while it is still
 * listening. After a matching intermediate result or intermediate exception, it unregisters itself
 * from the emitter so the context is not completed again through it. Events of any other kind are
 * only traced.
 */
package com.vmware.ovfs.util;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.events.IntermediateExceptionActivityEvent;
import com.vmware.ovfs.activities.events.IntermediateResultActivityEvent;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.ActivityEventEmitter;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.events.ExceptionActivityEvent;
import com.vmware.vcloud.activity.events.ResultActivityEvent;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

public class IntermediateResultEventListener<T> implements ActivityEventListener {

    private static final Logger logger = LoggerHelper
            .getLogger(IntermediateResultEventListener.class.getName());

    /**
     * Receives setResult for a matching intermediate result and setError on every failure path
     * below, depending on which event arrives.
     */
    private final AsyncContext<T> asyncContext;
    /**
     * Only intermediate events posting under this exact name are acted on. Intermediate events
     * with another name do nothing, not even a trace.
     */
    private final String resultName;

    public IntermediateResultEventListener(String resultName,
            AsyncContext<T> asyncContext) {

        this.resultName = resultName;
        this.asyncContext = asyncContext;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityEvent(Object eventEmitter,
            ActivityEvent activityEvent) {
        if (activityEvent instanceof IntermediateResultActivityEvent) {
            IntermediateResultActivityEvent<?> event = (IntermediateResultActivityEvent<?>) activityEvent;

            if (event.getResultName().equals(resultName)) {
                // The cast is unchecked, so a payload of another type is not caught here but where
                // the caller finally uses the result.
                T result = (T) event.getResult();
                logger.trace(
                        "Setting future with value {0} from intermediate result: {1}",
                        result, resultName);
                asyncContext.setResult(result);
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
                // The intermediate exception carries an ExecutionException whose cause is the
                // step's real failure, and that cause is what the context receives.
                Throwable cause = event.getExecutionException().getCause();
                logger.error(cause, "Activity threw exception.");
                // setError takes a RuntimeException, so a checked cause is wrapped: an IOException
                // arrives as RuntimeException(IOException).
                if (cause instanceof RuntimeException) {
                    asyncContext.setError((RuntimeException) cause);
                } else {
                    asyncContext.setError(new RuntimeException(cause));
                }
                if (eventEmitter instanceof ActivityEventEmitter) {
                    ActivityEventEmitter emitter = (ActivityEventEmitter) eventEmitter;
                    emitter.removeEventListener(this);
                }
            }

        } else if (activityEvent instanceof ResultActivityEvent) {
            // A final result event is treated as the activity completing without ever posting the
            // named result. The caller gets an InternalServerError built with resultName as the
            // message argument.
            com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InternalServerError.class,
                    MessageKeys.unexpected_error_activity_completed_without_result,
                    resultName);
            logger.error(error, "");
            asyncContext.setError(error);
        } else if (activityEvent instanceof ExceptionActivityEvent) {
            // Unlike the intermediate case, a whole-activity failure is not filtered by result
            // name, and it uses the exception itself rather than its cause.
            ExceptionActivityEvent event = (ExceptionActivityEvent) activityEvent;
            logger.error(event.getException(), "Activity threw exception.");
            if (event.getException() instanceof RuntimeException) {
                asyncContext.setError((RuntimeException) event.getException());
            } else {
                asyncContext.setError(new RuntimeException(event
                        .getException()));
            }
        } else {
            logger.trace("Activity event ignored: {0}", activityEvent.toString());
        }

    }

}
