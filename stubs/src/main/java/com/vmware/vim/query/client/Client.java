// Stand-in for the inventory-service client com.vmware.vim.query.client.Client (written from this project's calls).
package com.vmware.vim.query.client;

/** A connection to the inventory service: its tag manager, and stubs for its managed objects. */
public interface Client {

   TagManager getTagManager();

   com.vmware.vim.vmomi.client.Client getVmomiClient();
}
