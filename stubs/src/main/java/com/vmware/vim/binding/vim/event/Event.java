// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.event.Event (written from this project's calls).
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.DataObject;

public interface Event extends DataObject {
   enum EventSeverity { error, info }
}
