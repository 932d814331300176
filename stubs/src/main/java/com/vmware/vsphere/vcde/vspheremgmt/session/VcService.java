// Stand-in for the service object behind VcVimHandle.getSvc() (the project never names its type).
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

/** The vCenter service instance a handle is connected to. */
public class VcService {

   private final VimServiceLocator locator;
   private final VimStubFactory stubFactory;

   VcService(VimServiceLocator locator, VimStubFactory stubFactory) {
      this.locator = locator;
      this.stubFactory = stubFactory;
   }

   public AboutInfo getAboutinfo() {
      return locator.getAboutInfo();
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      return locator.getServiceInstanceContent();
   }

   public String getUri() {
      return locator.getUri();
   }

   public VimStubFactory getStubFactory() {
      return stubFactory;
   }

   public VimStubFactory getServiceStubFactory() {
      return stubFactory;
   }
}
