// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.DiskControllerReference (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.model.DiskController;

public class DiskControllerReference extends HardwareReference<DiskController> {
   public DiskControllerReference(DiskController entity) {
      super(entity);
   }

   public DiskControllerType getType() {
      return getEntity().getType();
   }

   public DiskControllerSubType getSubType() {
      return getEntity().getSubType();
   }
}
