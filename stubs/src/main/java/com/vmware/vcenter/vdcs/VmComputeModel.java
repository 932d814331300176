// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmComputeModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

/**
 * Compute settings structure in which each getter and setter pair shares one snake_case key passed
 * to StructBase's _get and _set; counts and memory are boxed Long and flags are boxed Boolean.
 */
public class VmComputeModel extends StructBase {
   public Boolean getCpuHotAddEnabled() { return (Boolean) _get("cpu_hot_add_enabled"); }
   public void setCpuHotAddEnabled(Boolean cpuHotAddEnabled) { _set("cpu_hot_add_enabled", cpuHotAddEnabled); }
   public Boolean getCpuHotRemoveEnabled() { return (Boolean) _get("cpu_hot_remove_enabled"); }
   public void setCpuHotRemoveEnabled(Boolean cpuHotRemoveEnabled) { _set("cpu_hot_remove_enabled", cpuHotRemoveEnabled); }
   public CpuResourceAllocation getCpuResourceAllocation() { return (CpuResourceAllocation) _get("cpu_resource_allocation"); }
   public void setCpuResourceAllocation(CpuResourceAllocation cpuResourceAllocation) { _set("cpu_resource_allocation", cpuResourceAllocation); }
   public Boolean getEfiSecureBootEnabled() { return (Boolean) _get("efi_secure_boot_enabled"); }
   public void setEfiSecureBootEnabled(Boolean efiSecureBootEnabled) { _set("efi_secure_boot_enabled", efiSecureBootEnabled); }
   public String getFirmware() { return (String) _get("firmware"); }
   public void setFirmware(String firmware) { _set("firmware", firmware); }
   public Long getMemory() { return (Long) _get("memory"); }
   public void setMemory(Long memory) { _set("memory", memory); }
   public Boolean getMemoryHotAddEnabled() { return (Boolean) _get("memory_hot_add_enabled"); }
   public void setMemoryHotAddEnabled(Boolean memoryHotAddEnabled) { _set("memory_hot_add_enabled", memoryHotAddEnabled); }
   public MemoryResourceAllocation getMemoryResourceAllocation() { return (MemoryResourceAllocation) _get("memory_resource_allocation"); }
   public void setMemoryResourceAllocation(MemoryResourceAllocation memoryResourceAllocation) { _set("memory_resource_allocation", memoryResourceAllocation); }
   public Boolean getNestedHardwareVirtualization() { return (Boolean) _get("nested_hardware_virtualization"); }
   public void setNestedHardwareVirtualization(Boolean nestedHardwareVirtualization) { _set("nested_hardware_virtualization", nestedHardwareVirtualization); }
   public Long getNumCoresPerSocket() { return (Long) _get("num_cores_per_socket"); }
   public void setNumCoresPerSocket(Long numCoresPerSocket) { _set("num_cores_per_socket", numCoresPerSocket); }
   public Long getNumCpus() { return (Long) _get("num_cpus"); }
   public void setNumCpus(Long numCpus) { _set("num_cpus", numCpus); }
   public Boolean getVbsEnabled() { return (Boolean) _get("vbs_enabled"); }
   public void setVbsEnabled(Boolean vbsEnabled) { _set("vbs_enabled", vbsEnabled); }
   public Boolean getVirtualICH7mPresent() { return (Boolean) _get("virtual_ich7m_present"); }
   public void setVirtualICH7mPresent(Boolean virtualICH7mPresent) { _set("virtual_ich7m_present", virtualICH7mPresent); }
   public Boolean getVirtualSMCPresent() { return (Boolean) _get("virtual_smcpresent"); }
   public void setVirtualSMCPresent(Boolean virtualSMCPresent) { _set("virtual_smcpresent", virtualSMCPresent); }
   public Boolean getVvtdEnabled() { return (Boolean) _get("vvtd_enabled"); }
   public void setVvtdEnabled(Boolean vvtdEnabled) { _set("vvtd_enabled", vvtdEnabled); }
}
