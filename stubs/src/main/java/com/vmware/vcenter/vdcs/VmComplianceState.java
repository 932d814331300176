// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmComplianceState (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.LocalizableMessage;
import java.util.Calendar;
import java.util.List;

/**
 * Compliance state structure, set only, storing each field under a key through StructBase, with a
 * status enumeration of three named constants.
 */
public class VmComplianceState extends StructBase {
   public void setComplianceMessages(List<LocalizableMessage> complianceMessages) { _set("compliance_messages", complianceMessages); }
   public void setComplianceStatus(VmComplianceState.Status complianceStatus) { _set("compliance_status", complianceStatus); }
   public void setId(String id) { _set("id", id); }
   public void setLastComplianceCheckTime(Calendar lastComplianceCheckTime) { _set("last_compliance_check_time", lastComplianceCheckTime); }
   public static final class Status extends ApiEnumeration<Status> {
      public enum Values { COMPLIANT, NOT_COMPLIANT, UNKNOWN, _UNKNOWN }
      public static final Status COMPLIANT = new Status("COMPLIANT");
      public static final Status NOT_COMPLIANT = new Status("NOT_COMPLIANT");
      public static final Status UNKNOWN = new Status("UNKNOWN");
      private Status(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Status valueOf(String name) { return _lookup(Status.class, name); }
   }
}
