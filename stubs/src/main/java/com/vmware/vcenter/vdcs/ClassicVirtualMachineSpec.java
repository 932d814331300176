// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.ClassicVirtualMachineSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class ClassicVirtualMachineSpec extends StructBase {
   public ClassicVmStorageModel getClassicVmStorage() { return (ClassicVmStorageModel) _get("classic_vm_storage"); }
   public void setClassicVmStorage(ClassicVmStorageModel classicVmStorage) { _set("classic_vm_storage", classicVmStorage); }
}
