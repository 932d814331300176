// Stand-in for the vSphere binding managed-object root type (written from this project's calls).
package com.vmware.vim.binding.vmodl;

/** Common root of the managed-object stubs. */
public interface ManagedObject {

   ManagedObjectReference _getRef();
}
