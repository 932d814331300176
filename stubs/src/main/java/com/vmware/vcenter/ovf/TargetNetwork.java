// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.TargetNetwork (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.util.List;

/**
 * Inaccessible reasons can be set but not read back here, unlike the real structure, which has a
 * getter for them.
 */
public class TargetNetwork extends StructBase {
   public Boolean getAccessible() { return (Boolean) _get("accessible"); }
   public void setAccessible(Boolean accessible) { _set("accessible", accessible); }
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public void setInaccessibleReasons(List<TargetNetwork.InaccessibleReason> inaccessibleReasons) { _set("inaccessible_reasons", inaccessibleReasons); }
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }
   public static final class InaccessibleReason extends ApiEnumeration<InaccessibleReason> {
      public enum Values { NO_ASSIGN_RIGHT, _UNKNOWN }
      public static final InaccessibleReason NO_ASSIGN_RIGHT = new InaccessibleReason("NO_ASSIGN_RIGHT");
      private InaccessibleReason(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static InaccessibleReason valueOf(String name) { return _lookup(InaccessibleReason.class, name); }
   }
}
