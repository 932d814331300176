// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.cluster.PlacementSpec (written from this project's calls).
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Only part of vSphere's PlacementSpec is kept here; the real type also has datastores, storage
 * pods, rules, a priority and a clone name.
 */
public interface PlacementSpec extends DataObject {
   default String getPlacementType() { return _get("placementType"); }
   default void setPlacementType(String v) { _set("placementType", v); }
   default ManagedObjectReference getVm() { return _get("vm"); }
   default void setVm(ManagedObjectReference v) { _set("vm", v); }
   default ConfigSpec getConfigSpec() { return _get("configSpec"); }
   default void setConfigSpec(ConfigSpec v) { _set("configSpec", v); }
   default RelocateSpec getRelocateSpec() { return _get("relocateSpec"); }
   default void setRelocateSpec(RelocateSpec v) { _set("relocateSpec", v); }
   default CloneSpec getCloneSpec() { return _get("cloneSpec"); }
   default void setCloneSpec(CloneSpec v) { _set("cloneSpec", v); }
   default ManagedObjectReference[] getHosts() { return _get("hosts"); }
   default void setHosts(ManagedObjectReference[] v) { _set("hosts", v); }
   default String getKey() { return _get("key"); }
   default void setKey(String v) { _set("key", v); }
   enum PlacementType { create, reconfigure, relocate, clone }
}
