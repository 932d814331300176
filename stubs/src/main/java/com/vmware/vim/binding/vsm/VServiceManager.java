// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vsm.VServiceManager (written from this project's calls).
package com.vmware.vim.binding.vsm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VServiceManager extends ManagedObject {
   void queryProviders(String vServiceType, Future<?> future);
}
