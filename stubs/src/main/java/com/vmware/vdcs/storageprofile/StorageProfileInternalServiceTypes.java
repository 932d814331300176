// Stand-in for the vAPI binding types holder com.vmware.vdcs.storageprofile.StorageProfileInternalServiceTypes (written from this project's calls).
package com.vmware.vdcs.storageprofile;

import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class StorageProfileInternalServiceTypes {
   public static class DeletionResult extends StructBase {
      public void setFailureMessage(String failureMessage) { _set("failure_message", failureMessage); }
      public void setStorageProfileName(String storageProfileName) { _set("storage_profile_name", storageProfileName); }
      public Boolean getSuccess() { return (Boolean) _get("success"); }
      public void setSuccess(Boolean success) { _set("success", success); }
   }
   public static class StorageProfileDatastores extends StructBase {
      public List<String> getDatastoreNames() { return (List<String>) _get("datastore_names"); }
      public void setDatastoreNames(List<String> datastoreNames) { _set("datastore_names", datastoreNames); }
   }
   public static class StorageProfileSpec extends StructBase {
      public void setId(String id) { _set("id", id); }
      public void setName(String name) { _set("name", name); }
   }
}
