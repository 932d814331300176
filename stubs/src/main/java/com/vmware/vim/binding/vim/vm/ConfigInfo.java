// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.ConfigInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Typed accessors for a virtual machine's configuration; each reaches DataObject._get/_set, which
 * in this stub throw UnsupportedOperationException unless an implementing class overrides them,
 * whereas the library's ConfigInfo keeps and returns its values.
 */
public interface ConfigInfo extends DataObject {
   default String getName() { return _get("name"); }
   default void setName(String v) { _set("name", v); }
   default String getAnnotation() { return _get("annotation"); }
   default void setAnnotation(String v) { _set("annotation", v); }
   default String getGuestId() { return _get("guestId"); }
   default void setGuestId(String v) { _set("guestId", v); }
   default String getGuestFullName() { return _get("guestFullName"); }
   default void setGuestFullName(String v) { _set("guestFullName", v); }
   default String getUuid() { return _get("uuid"); }
   default void setUuid(String v) { _set("uuid", v); }
   default String getVersion() { return _get("version"); }
   default void setVersion(String v) { _set("version", v); }
   default String getFirmware() { return _get("firmware"); }
   default void setFirmware(String v) { _set("firmware", v); }
   default Boolean getCpuHotAddEnabled() { return _get("cpuHotAddEnabled"); }
   default void setCpuHotAddEnabled(Boolean v) { _set("cpuHotAddEnabled", v); }
   default Boolean getCpuHotRemoveEnabled() { return _get("cpuHotRemoveEnabled"); }
   default void setCpuHotRemoveEnabled(Boolean v) { _set("cpuHotRemoveEnabled", v); }
   default Boolean getMemoryHotAddEnabled() { return _get("memoryHotAddEnabled"); }
   default void setMemoryHotAddEnabled(Boolean v) { _set("memoryHotAddEnabled", v); }
   default Boolean getNestedHVEnabled() { return _get("nestedHVEnabled"); }
   default void setNestedHVEnabled(Boolean v) { _set("nestedHVEnabled", v); }
   default ResourceAllocationInfo getCpuAllocation() { return _get("cpuAllocation"); }
   default void setCpuAllocation(ResourceAllocationInfo v) { _set("cpuAllocation", v); }
   default ResourceAllocationInfo getMemoryAllocation() { return _get("memoryAllocation"); }
   default void setMemoryAllocation(ResourceAllocationInfo v) { _set("memoryAllocation", v); }
   /**
    * Typed as Object here, while the library types keyId as CryptoKeyId.
    */
   default Object getKeyId() { return _get("keyId"); }
   default void setKeyId(Object v) { _set("keyId", v); }
   default String getInstanceUuid() { return _get("instanceUuid"); }
   default void setInstanceUuid(String v) { _set("instanceUuid", v); }
   default VirtualHardware getHardware() { return _get("hardware"); }
   default void setHardware(VirtualHardware v) { _set("hardware", v); }
   default VmConfigInfo getVAppConfig() { return _get("vAppConfig"); }
   default void setVAppConfig(VmConfigInfo v) { _set("vAppConfig", v); }
   default OptionValue[] getExtraConfig() { return _get("extraConfig"); }
   default void setExtraConfig(OptionValue[] v) { _set("extraConfig", v); }
   default ToolsConfigInfo getTools() { return _get("tools"); }
   default void setTools(ToolsConfigInfo v) { _set("tools", v); }
}
