// Stand-in for the activity toolkit interface com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.audit;

import java.util.concurrent.ExecutionException;

/** An activity that posts audit events when its work succeeds or fails. */
public interface AuditableSimpleActivity<T> {
   void postSuccessAuditEvent(T result);

   void postFailureAuditEvent(ExecutionException failure);
}
