// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vApp.OvfSectionSpecImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vApp;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vApp.OvfSectionSpec;

public class OvfSectionSpecImpl extends DataObjectImpl implements OvfSectionSpec { }
