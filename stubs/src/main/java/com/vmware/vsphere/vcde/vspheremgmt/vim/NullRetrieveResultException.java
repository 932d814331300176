// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.vim.NullRetrieveResultException (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** The property collector returned nothing for an object an inventory lookup started from. */
public class NullRetrieveResultException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public NullRetrieveResultException(ManagedObjectReference obj) {
      super("The property collector returned no result for " + obj);
   }
}
