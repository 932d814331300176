// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.DatastoreTarget (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class DatastoreTarget extends StructBase {
   public Boolean getAccessible() { return (Boolean) _get("accessible"); }
   public void setAccessible(Boolean accessible) { _set("accessible", accessible); }
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   /**
    * The vAPI binding also has getters for inaccessible_reasons, name and storage_profiles; this
    * stub keeps only the setters.
    */
   public void setInaccessibleReasons(List<DatastoreTarget.InaccessibleReason> inaccessibleReasons) { _set("inaccessible_reasons", inaccessibleReasons); }
   public void setName(String name) { _set("name", name); }
   public void setStorageProfiles(List<String> storageProfiles) { _set("storage_profiles", storageProfiles); }
   public static final class InaccessibleReason extends ApiEnumeration<InaccessibleReason> {
      public enum Values { MAINTENANCE_MODE, NOT_CONNECTED, NO_ALLOCATE_RIGHT, READ_ONLY, _UNKNOWN }
      public static final InaccessibleReason MAINTENANCE_MODE = new InaccessibleReason("MAINTENANCE_MODE");
      public static final InaccessibleReason NOT_CONNECTED = new InaccessibleReason("NOT_CONNECTED");
      public static final InaccessibleReason NO_ALLOCATE_RIGHT = new InaccessibleReason("NO_ALLOCATE_RIGHT");
      public static final InaccessibleReason READ_ONLY = new InaccessibleReason("READ_ONLY");
      private InaccessibleReason(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static InaccessibleReason valueOf(String name) { return _lookup(InaccessibleReason.class, name); }
   }
}
