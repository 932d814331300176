// Stand-in for the inventory-service client com.vmware.vim.query.client.provider.ProviderClient (written from this project's calls).
package com.vmware.vim.query.client.provider;

import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.query.client.Client;

/** The inventory-service client that also answers privilege checks. */
public interface ProviderClient extends Client {

   AuthorizationService getAuthorizationService();
}
