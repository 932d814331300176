// Stand-in for the activity toolkit utility com.vmware.vcloud.activity.toolkit.diagnostic.ActivityDiagnosticsUtil (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.diagnostic;

import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;

public final class ActivityDiagnosticsUtil {

   private ActivityDiagnosticsUtil() {
   }

   /** The diagnostics logger of an activity class, kept under the class name. */
   public static DiagnosticsLogger getDiagnosticsLogger(Class<?> activityClass) {
      return DiagnosticsLoggerFactory.getInstance().getOrCreateLogger(activityClass.getName());
   }
}
