// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandle (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import com.vmware.vim.vmomi.client.Client;

/** A borrowed connection to the storage policy service (SPBM). */
public class SpbmHandle implements AutoCloseable {

   private final Client client;

   SpbmHandle(Client client) {
      this.client = client;
   }

   public Client getClient() {
      return client;
   }

   /** Nothing is held for the borrower, so there is nothing to give back. */
   @Override
   public void close() {
   }
}
