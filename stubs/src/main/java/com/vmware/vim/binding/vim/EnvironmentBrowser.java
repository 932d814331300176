// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.EnvironmentBrowser (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface EnvironmentBrowser extends ManagedObject {
   ConfigOption queryConfigOption(String key, ManagedObjectReference host);
   void queryConfigOption(String key, ManagedObjectReference host, Future<?> future);
   ConfigOptionDescriptor[] queryConfigOptionDescriptor();
   void queryConfigOptionDescriptor(Future<?> future);
}
