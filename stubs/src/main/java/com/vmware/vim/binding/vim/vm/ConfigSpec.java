// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.ConfigSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.DataObject;

public interface ConfigSpec extends DataObject {
   default String getName() { return _get("name"); }
   default void setName(String v) { _set("name", v); }
   default String getAnnotation() { return _get("annotation"); }
   default void setAnnotation(String v) { _set("annotation", v); }
   default String getGuestId() { return _get("guestId"); }
   default void setGuestId(String v) { _set("guestId", v); }
   default String getUuid() { return _get("uuid"); }
   default void setUuid(String v) { _set("uuid", v); }
   default String getVersion() { return _get("version"); }
   default void setVersion(String v) { _set("version", v); }
   default String getFirmware() { return _get("firmware"); }
   default void setFirmware(String v) { _set("firmware", v); }
   default Integer getNumCPUs() { return _get("numCPUs"); }
   /**
    * setNumCPUs and setNumCoresPerSocket take a primitive int in this stub, so null cannot be
    * passed to clear either count, although the getters return Integer; the binding's setters take
    * Integer.
    */
   default void setNumCPUs(int v) { _set("numCPUs", v); }
   default Integer getNumCoresPerSocket() { return _get("numCoresPerSocket"); }
   default void setNumCoresPerSocket(int v) { _set("numCoresPerSocket", v); }
   default Long getMemoryMB() { return _get("memoryMB"); }
   default void setMemoryMB(Long v) { _set("memoryMB", v); }
   default Boolean getCpuHotAddEnabled() { return _get("cpuHotAddEnabled"); }
   default void setCpuHotAddEnabled(Boolean v) { _set("cpuHotAddEnabled", v); }
   default Boolean getCpuHotRemoveEnabled() { return _get("cpuHotRemoveEnabled"); }
   default void setCpuHotRemoveEnabled(Boolean v) { _set("cpuHotRemoveEnabled", v); }
   default Boolean getMemoryHotAddEnabled() { return _get("memoryHotAddEnabled"); }
   default void setMemoryHotAddEnabled(Boolean v) { _set("memoryHotAddEnabled", v); }
   default Boolean getNestedHVEnabled() { return _get("nestedHVEnabled"); }
   default void setNestedHVEnabled(Boolean v) { _set("nestedHVEnabled", v); }
   default Boolean getVirtualICH7MPresent() { return _get("virtualICH7MPresent"); }
   default void setVirtualICH7MPresent(Boolean v) { _set("virtualICH7MPresent", v); }
   default Boolean getVirtualSMCPresent() { return _get("virtualSMCPresent"); }
   default void setVirtualSMCPresent(Boolean v) { _set("virtualSMCPresent", v); }
   default ResourceAllocationInfo getCpuAllocation() { return _get("cpuAllocation"); }
   default void setCpuAllocation(ResourceAllocationInfo v) { _set("cpuAllocation", v); }
   default ResourceAllocationInfo getMemoryAllocation() { return _get("memoryAllocation"); }
   default void setMemoryAllocation(ResourceAllocationInfo v) { _set("memoryAllocation", v); }
   default OptionValue[] getExtraConfig() { return _get("extraConfig"); }
   default void setExtraConfig(OptionValue[] v) { _set("extraConfig", v); }
   default ProfileSpec[] getVmProfile() { return _get("vmProfile"); }
   default void setVmProfile(ProfileSpec[] v) { _set("vmProfile", v); }
   default VirtualDeviceSpec[] getDeviceChange() { return _get("deviceChange"); }
   default void setDeviceChange(VirtualDeviceSpec[] v) { _set("deviceChange", v); }
   default VmConfigSpec getVAppConfig() { return _get("vAppConfig"); }
   default void setVAppConfig(VmConfigSpec v) { _set("vAppConfig", v); }
   /**
    * The files property is typed here as the nested ConfigSpec.Files; in the vSphere binding it
    * holds a vim.vm.FileInfo, so code written against this type will not match the real
    * signatures.
    */
   default ConfigSpec.Files getFiles() { return _get("files"); }
   default void setFiles(ConfigSpec.Files v) { _set("files", v); }
   interface Files extends DataObject {
      default String getVmPathName() { return _get("vmPathName"); }
      default void setVmPathName(String v) { _set("vmPathName", v); }
   }
}
