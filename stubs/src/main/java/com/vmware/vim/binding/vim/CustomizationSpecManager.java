// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.CustomizationSpecManager (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface CustomizationSpecManager extends ManagedObject {
   CustomizationSpecItem get(String name);
   CustomizationSpecItem xmlToSpecItem(String specItemXml);
}
