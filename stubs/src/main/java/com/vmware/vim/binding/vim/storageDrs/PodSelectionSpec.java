// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec (written from this project's calls).
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface PodSelectionSpec extends DataObject {
   default ManagedObjectReference getStoragePod() { return _get("storagePod"); }
   default void setStoragePod(ManagedObjectReference v) { _set("storagePod", v); }
   default PodSelectionSpec.VmPodConfig[] getInitialVmConfig() { return _get("initialVmConfig"); }
   default void setInitialVmConfig(PodSelectionSpec.VmPodConfig[] v) { _set("initialVmConfig", v); }
   /**
    * This DiskLocator keeps only the disk id, and this VmPodConfig lacks the VM configuration and
    * inter-VM rule that vSphere's types carry.
    */
   interface DiskLocator extends DataObject {
      default Integer getDiskId() { return _get("diskId"); }
      default void setDiskId(Integer v) { _set("diskId", v); }
   }
   interface VmPodConfig extends DataObject {
      default ManagedObjectReference getStoragePod() { return _get("storagePod"); }
      default void setStoragePod(ManagedObjectReference v) { _set("storagePod", v); }
      default PodSelectionSpec.DiskLocator[] getDisk() { return _get("disk"); }
      default void setDisk(PodSelectionSpec.DiskLocator[] v) { _set("disk", v); }
   }
}
