// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandleFactory (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import com.vmware.vim.vmomi.client.Client;

/** Lends handles on the storage policy service given by its client (the SPBM server's stubs). */
public class SpbmHandleFactory {

   private final Client spbm;

   public SpbmHandleFactory(Client spbm) {
      this.spbm = spbm;
   }

   public SpbmHandle borrowSpbmHandle() {
      return new SpbmHandle(spbm);
   }
}
