// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.vservice.VServiceHandle (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.vservice;

import com.vmware.vim.vmomi.client.Client;

/** A borrowed connection to the vService manager. */
public class VServiceHandle implements AutoCloseable {

   private final Client client;

   VServiceHandle(Client client) {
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
