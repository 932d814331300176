// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.ClassicVmStorageModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.util.Map;

/**
 * Keeps a datastore id and per-disk datastore ids by key.
 */
public class ClassicVmStorageModel extends StructBase {
   public String getDatastoreId() { return (String) _get("datastore_id"); }
   public void setDatastoreId(String datastoreId) { _set("datastore_id", datastoreId); }
   public Map<String, String> getDiskDatastoreIds() { return (Map<String, String>) _get("disk_datastore_ids"); }
   public void setDiskDatastoreIds(Map<String, String> diskDatastoreIds) { _set("disk_datastore_ids", diskDatastoreIds); }
}
