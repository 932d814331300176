// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.vservice.VServiceHandleFactory (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.vservice;

import com.vmware.vim.vmomi.client.Client;

/** Lends handles on the vService manager given by its client (the vService server's stubs). */
public class VServiceHandleFactory {

   private final Client vService;

   public VServiceHandleFactory(Client vService) {
      this.vService = vService;
   }

   public VServiceHandle borrowVServiceHandle() {
      return new VServiceHandle(vService);
   }
}
