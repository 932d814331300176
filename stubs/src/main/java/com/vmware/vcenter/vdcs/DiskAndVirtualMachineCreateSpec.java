// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.DiskAndVirtualMachineCreateSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.bindings.Structure;
import java.util.Map;

public class DiskAndVirtualMachineCreateSpec extends StructBase {
   public Map<String, Structure> getDiskSpecs() { return (Map<String, Structure>) _get("disk_specs"); }
   public void setDiskSpecs(Map<String, Structure> diskSpecs) { _set("disk_specs", diskSpecs); }
}
