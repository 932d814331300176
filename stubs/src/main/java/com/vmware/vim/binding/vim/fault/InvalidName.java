// Stand-in for the vSphere binding fault com.vmware.vim.binding.vim.fault.InvalidName (written from this project's calls).
package com.vmware.vim.binding.vim.fault;

public class InvalidName extends VimFault {

   private static final long serialVersionUID = 1L;

   /**
    * Only the name is kept in this stub; the vSphere InvalidName fault also reports the entity it
    * concerns.
    */
   private String name;

   public InvalidName() {
   }

   public InvalidName(String message) {
      super(message);
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
