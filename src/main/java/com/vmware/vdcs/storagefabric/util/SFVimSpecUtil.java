package com.vmware.vdcs.storagefabric.util;

import com.vmware.vim.binding.impl.vim.vm.ConfigSpecImpl;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Puts the datastores that the storage fabric selected into VIM specs.
 */
public class SFVimSpecUtil {

   /**
    * Places the VM home (configuration files, and the disks that have no
    * datastore of their own) on the datastore.
    */
   public static void fillConfigSpec(ConfigSpec configSpec, ManagedObjectReference datastore,
         String datastoreName) {
      ConfigSpec.Files files = configSpec.getFiles();
      if (files == null) {
         // Creates the Files part on demand, so callers need not build it first.
         files = new ConfigSpecImpl.FilesImpl();
         configSpec.setFiles(files);
      }
      // Overwrites any existing path. For example, datastore name "ds1" gives the path "[ds1]".
      files.setVmPathName(toDatastorePath(datastoreName));
   }

   /**
    * Places the disk of the device spec on the datastore.
    *
    * @param replaceFileName true to also replace a file name that is already
    *        set; false to set the file name only where it is empty, so that the
    *        disk is created in that datastore under a name vCenter chooses
    */
   public static void fillVirtualDiskBacking(boolean replaceFileName, VirtualDeviceSpec deviceSpec,
         ManagedObjectReference datastore, String datastoreName) {
      VirtualDevice.BackingInfo backing = deviceSpec.getDevice().getBacking();
      // A device without file backing is left unchanged, and its datastore is not set either.
      if (!(backing instanceof VirtualDevice.FileBackingInfo)) {
         return;
      }
      VirtualDevice.FileBackingInfo fileBacking = (VirtualDevice.FileBackingInfo) backing;
      fileBacking.setDatastore(datastore);
      if (replaceFileName || StringUtils.isEmpty(fileBacking.getFileName())) {
         fileBacking.setFileName(toDatastorePath(datastoreName));
      }
   }

   private static String toDatastorePath(String datastoreName) {
      // Bare datastore path with no folder or file part, for example "[ds1]".
      return "[" + datastoreName + "]";
   }
}
