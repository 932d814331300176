// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec (written from this project's calls).
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Accessors throw through DataObject unless overridden, unlike the library's stored fields, and
 * PlacementType lists only create, without reconfigure, relocate or clone.
 */
public interface StoragePlacementSpec extends DataObject {
   default String getType() { return _get("type"); }
   default void setType(String v) { _set("type", v); }
   default PodSelectionSpec getPodSelectionSpec() { return _get("podSelectionSpec"); }
   default void setPodSelectionSpec(PodSelectionSpec v) { _set("podSelectionSpec", v); }
   default ConfigSpec getConfigSpec() { return _get("configSpec"); }
   default void setConfigSpec(ConfigSpec v) { _set("configSpec", v); }
   default ManagedObjectReference getResourcePool() { return _get("resourcePool"); }
   default void setResourcePool(ManagedObjectReference v) { _set("resourcePool", v); }
   default ManagedObjectReference getHost() { return _get("host"); }
   default void setHost(ManagedObjectReference v) { _set("host", v); }
   default Integer getResourceLeaseDurationSec() { return _get("resourceLeaseDurationSec"); }
   default void setResourceLeaseDurationSec(Integer v) { _set("resourceLeaseDurationSec", v); }
   enum PlacementType { create }
}
