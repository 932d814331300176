/*
 * Converts a failure thrown by an activity into a result of type R.
 */
package com.vmware.vdcs.util;

public interface ActivityErrorTransformer<R> {
   R transform(Throwable that);
}
