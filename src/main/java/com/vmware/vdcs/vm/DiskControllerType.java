/*
 * Classifies vSphere controller devices into a fixed set of disk controller kinds, each carrying
 * an integer code from 0 to 7, and tells which kinds are SCSI.
 */
package com.vmware.vdcs.vm;

import com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController;
import com.vmware.vim.binding.vim.vm.device.VirtualAHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualBusLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicSASController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;

/**
 * DiskControllerType contains a set of values used for VM disk controller types
 */
public enum DiskControllerType {

   UNKNOWN(0),
   IDE(1),
   SCSIBUSLOGIC(2),
   SCSILSILOGIC(3),
   SCSILSISAS(4),
   SCSIPARAVIRTUAL(5),
   SATAAHCI(6),
   NVME(7);

   private int value;

   private DiskControllerType(int value) {
      this.value = value;
   }

   /**
    * Returns the code boxed as an Integer, for example NVME gives 7 and UNKNOWN gives 0.
    */
   public Integer getValue() {
      return this.value;
   }

   /**
    * True only for the four SCSI variants; IDE, SATAAHCI, NVME and UNKNOWN give false.
    */
   public boolean isScsi() {
      if ((this == SCSIBUSLOGIC)
            || (this == SCSILSILOGIC)
            || (this == SCSILSISAS)
            || (this == SCSIPARAVIRTUAL)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks the device type in a fixed order and returns the first match. A null or unrecognised
    * device fails every instanceof test and yields UNKNOWN. For example, a
    * ParaVirtualSCSIController gives SCSIPARAVIRTUAL, code 5, for which isScsi is true.
    */
   public static DiskControllerType getDiskType(VirtualDevice device) {
      if (device instanceof VirtualIDEController) {
         return IDE;
      } else if (device instanceof VirtualBusLogicController) {
         return SCSIBUSLOGIC;
      } else if (device instanceof VirtualLsiLogicController) {
         return SCSILSILOGIC;
      } else if (device instanceof VirtualLsiLogicSASController) {
         return SCSILSISAS;
      } else if (device instanceof ParaVirtualSCSIController) {
         return SCSIPARAVIRTUAL;
      } else if (device instanceof VirtualAHCIController) {
            return SATAAHCI;
      } else if (device instanceof VirtualNVMEController) {
         return NVME;
      } else {
         return UNKNOWN;
      }
   }
}
