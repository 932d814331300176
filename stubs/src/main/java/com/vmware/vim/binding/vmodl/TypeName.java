// Stand-in for the vSphere binding type com.vmware.vim.binding.vmodl.TypeName (written from this project's calls).
package com.vmware.vim.binding.vmodl;

/** Name of a binding type. */
public interface TypeName {

   String getName();

   String getWsdlName();
}
