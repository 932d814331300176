// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/** WSDL names of binding types, as found in ManagedObjectReference.getType(). */
public final class VimTypes {

   public static final String CLUSTER = "ClusterComputeResource";
   public static final String HOST = "HostSystem";
   public static final String COMPUTE_RESOURCE = "ComputeResource";

   private VimTypes() {
   }

   public static String getWsdlName(Class<?> type) {
      return VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName();
   }
}
