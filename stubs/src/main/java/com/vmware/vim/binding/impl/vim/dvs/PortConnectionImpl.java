// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.dvs.PortConnectionImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.dvs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.PortConnection;

public class PortConnectionImpl extends DataObjectImpl implements PortConnection { }
