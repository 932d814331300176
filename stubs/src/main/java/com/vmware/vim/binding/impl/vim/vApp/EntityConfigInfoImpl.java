// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vApp.EntityConfigInfoImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vApp;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;

public class EntityConfigInfoImpl extends DataObjectImpl implements EntityConfigInfo { }
