package com.vmware.vdcs.util;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provides a simple callback from an activity which outputs the activity result
 * to an AsyncContext.
 *
 * T is the result type of the activity and the AsyncContext.
 */
public class VdcsFutureCallback<T> extends
 VdcsFutureResultCallback<T, T> {

    public VdcsFutureCallback(AsyncContext<T> asyncContext) {
        // Identity transformer: the activity result goes to the AsyncContext unchanged, which is
        // why R and T are the same type.
        super(asyncContext, new ActivityResultTransformer<T, T>() {
            @Override
            public T transform(T activityResult) {
                return activityResult;
            }});
    }
}
