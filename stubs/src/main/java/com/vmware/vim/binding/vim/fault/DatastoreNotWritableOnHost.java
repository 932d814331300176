// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.DatastoreNotWritableOnHost (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class DatastoreNotWritableOnHost extends VimFault {

   private static final long serialVersionUID = 1L;

   public DatastoreNotWritableOnHost() {
   }

   public DatastoreNotWritableOnHost(String message) {
      super(message);
   }
}
