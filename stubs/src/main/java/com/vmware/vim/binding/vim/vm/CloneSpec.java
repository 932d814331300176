// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.CloneSpec (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;

public interface CloneSpec extends DataObject { }
