/*
 * Adapts a Guava FutureCallback for an activity to a result sink, either a vAPI AsyncContext or a
 * vmomi Future, hidden behind the private AsyncResult interface. onSuccess runs the result
 * transformer and delivers its output; if the transformer throws an exception, that exception is
 * delivered as an error instead. onFailure logs the failure and then either delivers the error
 * transformer's value as a normal result or converts the throwable through ErrorUtil. The sink and
 * transformers are fixed when the object is constructed.
 */
package com.vmware.vdcs.util;

import com.google.common.util.concurrent.FutureCallback;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

/**
 * Provides a callback from an activity which outputs to a
 * Future/AsyncContext.
 *
 * T is the result type of the activity, R is the result type of the
 * Future (or AsyncContext)
 */

public class VdcsFutureResultCallback<R, T> implements FutureCallback<T> {

    /*
     * resultTransformer translates the activity result into some other value
     * T is the type of the activity result
     * R is the type of the transformed result
     */
    private ActivityResultTransformer<R, T> resultTransformer;
    /**
     * Only the three-argument constructor sets this field; when it is null, failures are delivered
     * as errors rather than results.
     */
    private ActivityErrorTransformer<R> errorTransformer; // Run on failure
    private static final Logger logger = LoggerHelper.getLogger(
            VdcsFutureResultCallback.class.getName());

    /**
     * Protected so that subclasses can deliver to the same sink; every constructor sets it.
     */
    protected AsyncResult<R> asyncResult;

    private static interface AsyncResult<R> {
        void setResult(R result);
        void setError(final Throwable cause);
    }

    private static class AsyncContextResult<R> implements AsyncResult<R> {
        private AsyncContext<R> asyncContext;

        public AsyncContextResult(AsyncContext<R> asyncContext) {
            if (asyncContext == null) {
                throw new NullPointerException("asyncContext cannot be null");
            }

            this.asyncContext = asyncContext;
        }

        @Override
        public void setResult(R result) {
            asyncContext.setResult(result);
        }

        @Override
        public void setError(final Throwable t) {
            // onFailure has already converted the throwable, and a second conversion returns vAPI
            // errors unchanged, so the conversion here matters for exceptions coming from
            // onSuccess.
            asyncContext.setError(ErrorUtil.convertThrowableToVApiError(t));
        }

    }

    private static class FutureResult<R> implements AsyncResult<R> {
        private Future<R> future;

        public FutureResult(Future<R> future) {
            if (future == null) {
                throw new NullPointerException("future cannot be null");
            }

            this.future = future;
        }

        @Override
        public void setResult(R result) {
            future.set(result);
        }

        @Override
        public void setError(final Throwable cause) {
            // future.setException accepts only an Exception, so any other throwable is wrapped.
            // For example, an AssertionError arrives as an Exception whose cause is the
            // AssertionError.
            if (cause instanceof Exception) {
                future.setException((Exception) cause);
            } else {
                future.setException(new Exception(cause));
            }
        }

    }

    /**
     * The AsyncContext path has no error transformer, so its failures always go through ErrorUtil.
     */
    public VdcsFutureResultCallback(AsyncContext<R> asyncContext, ActivityResultTransformer<R, T> resultTransformer) {
        if (asyncContext == null) {
            throw new NullPointerException("asyncContext cannot be null");
        }

        if (resultTransformer == null) {
            throw new NullPointerException("resultTransformer cannot be null");
        }

        this.asyncResult = new AsyncContextResult<R>(asyncContext);
        this.resultTransformer = resultTransformer;
    }

    public VdcsFutureResultCallback(Future<R> future, ActivityResultTransformer<R, T> resultTransformer) {

        if (future == null) {
            throw new NullPointerException("future cannot be null");
        }

        if (resultTransformer == null) {
            throw new NullPointerException("resultTransformer cannot be null");
        }

        this.asyncResult = new FutureResult<R>(future);
        this.resultTransformer = resultTransformer;
    }

    public VdcsFutureResultCallback(Future<R> future,
            ActivityResultTransformer<R, T> resultTransformer,
            ActivityErrorTransformer<R> errorTransformer) {
        this(future, resultTransformer);
        this.errorTransformer = errorTransformer;
    }

    @Override
    public void onSuccess(final T activityResult) {
        try {
            // An exception from the transformer becomes an error on the sink. Errors thrown by the
            // transformer are not caught and propagate to whoever called onSuccess.
            R result = resultTransformer.transform(activityResult);
            logger.debug("setting the future with value {0}", result);
            asyncResult.setResult(result);
        } catch (Exception ex) {
            asyncResult.setError(ex);
        }
    }

    @Override
    public void onFailure(final Throwable t) {
        logger.error(t, "Activity threw exception.");

        if (errorTransformer != null) {
            // The transformed value is delivered as a success, so the sink's consumer receives a
            // normal result even though the activity failed.
            asyncResult.setResult(errorTransformer.transform(t));
        } else {
            asyncResult.setError(ErrorUtil.convertThrowableToVApiError(t));
        }
    }
}
