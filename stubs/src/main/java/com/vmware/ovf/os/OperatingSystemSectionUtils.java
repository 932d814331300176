// Stand-in for the OVF library's com.vmware.ovf.os.OperatingSystemSectionUtils (written from this project's calls).
package com.vmware.ovf.os;

import com.vmware.ovf.handler.ovf11.OperatingSystemSectionElement;
import com.vmware.ovf.util.OsMap;

public final class OperatingSystemSectionUtils {
   private OperatingSystemSectionUtils() {
   }

   /** The vim guest id: vmw:osType, else mapped from the CIM ovf:id; null when unknown. */
   public static String getOsId(OperatingSystemSectionElement section) {
      if (section == null) {
         return null;
      }
      String vmx = section.getVmxOsType();
      if (vmx != null && !vmx.trim().isEmpty()) {
         return vmx.trim();
      }
      return OsMap.getVimFromCimOsType(section.getOsType());
   }
}
