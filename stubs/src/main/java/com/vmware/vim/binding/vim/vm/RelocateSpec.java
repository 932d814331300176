// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.RelocateSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Accessors throw through DataObject unless an implementer overrides _get/_set, unlike the
 * library, which stores the values.
 */
public interface RelocateSpec extends DataObject {
   default ManagedObjectReference getDatastore() { return _get("datastore"); }
   default void setDatastore(ManagedObjectReference v) { _set("datastore", v); }
   default ManagedObjectReference getHost() { return _get("host"); }
   default void setHost(ManagedObjectReference v) { _set("host", v); }
   default RelocateSpec.DiskLocator[] getDisk() { return _get("disk"); }
   default void setDisk(RelocateSpec.DiskLocator[] v) { _set("disk", v); }
   interface DiskLocator extends DataObject {
      default int getDiskId() { return _int("diskId"); }
      default void setDiskId(int v) { _set("diskId", v); }
      default ManagedObjectReference getDatastore() { return _get("datastore"); }
      default void setDatastore(ManagedObjectReference v) { _set("datastore", v); }
   }
}
