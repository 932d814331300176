// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.DiskControllerAwareBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

public interface DiskControllerAwareBuilder {
   void setUnitNumber(int unitNumber);

   void setDiskControllerReference(DiskControllerReference reference);
}
