// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.SharesInfoImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.SharesInfo;

public class SharesInfoImpl extends DataObjectImpl implements SharesInfo { }
