// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.FileManager (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface FileManager extends ManagedObject {
   void copy(ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, Boolean force, String fileType, Future<?> future);
   enum FileType { VirtualDisk }
}
