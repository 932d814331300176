// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.event.EventExImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.event;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.event.EventEx;

public class EventExImpl extends DataObjectImpl implements EventEx { }
