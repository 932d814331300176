// Stand-in for the vmomi client connection (its createStub), the type the project reaches through getClient()/getVmomiClient().
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** A connection to a vmomi server: gives managed-object stubs that call the server. */
public interface Client {

   <T> T createStub(Class<T> type, ManagedObjectReference ref);
}
