// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/**
 * A future with a name. Passed to a stub from VimActivityAdapter.createStub, it is registered
 * with the adapter's activity under that name.
 */
public class NamedFuture<T> extends BlockingFuture<T> {

   private final String name;

   public NamedFuture(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return "NamedFuture(" + name + ")";
   }
}
