// Stand-in seam, no VMware counterpart: the vCenter that VcVimHandleFactory's handles talk to.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.Client;

/**
 * What a vCenter (real or in-memory) gives the client side: stubs for its managed objects
 * (createStub, typed by the interface the caller asks for), its service-instance content (root
 * folder, property collector, managers), its about info (instanceUuid is the server guid) and
 * its URI.
 */
public interface VimServiceLocator extends Client {

   ServiceInstanceContent getServiceInstanceContent();

   AboutInfo getAboutInfo();

   String getUri();
}
