// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

/** Lends handles on one vCenter, given by its VimServiceLocator. */
public class VcVimHandleFactory {

   private final VimServiceLocator locator;

   public VcVimHandleFactory(VimServiceLocator locator) {
      this.locator = locator;
      IdUtils.setServerGuid(locator.getAboutInfo().getInstanceUuid());
   }

   public VcVimHandle borrow() {
      return new VcVimHandle(locator);
   }
}
