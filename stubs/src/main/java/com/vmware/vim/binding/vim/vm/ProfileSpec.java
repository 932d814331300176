// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.ProfileSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ProfileSpec extends DataObject { }
