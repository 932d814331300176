/*
 * Maps an OVF disk controller type and optional subtype to a VIM virtual controller class, then
 * returns that class's WSDL name from VdcsUtil.getWsdlName. Floppy and NVDIMM controllers get
 * fixed class names instead. Every public method funnels its class through getType, so all results
 * come from the same naming call.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.vcenter.vdcs.DiskControllerModel;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController;
import com.vmware.vim.binding.vim.vm.device.VirtualAHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualBusLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicSASController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMMController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
import com.vmware.vim.binding.vim.vm.device.VirtualSIOController;

/**
 * Enforces mapping between {controllerType, controllerSubType} and VIM class
 */
class ControllerTypeToVimType {

   /**
    * Resolves the type in two stages. IDE maps directly. SCSI and SATA with no subtype get fixed
    * defaults, BusLogic and AHCI. Every other pairing is passed to
    * HardwareDeviceEnums.getDiskControllerType, and its enum value picks the class.
    */
   private static Class<? extends VirtualController> getVimControllerClass(
         DiskControllerType type, DiskControllerSubType subType) {
      // The subtype is ignored for IDE, so IDE with any subtype still yields VirtualIDEController.
      if (DiskControllerType.IDE.equals(type)) {
         return VirtualIDEController.class;
      } else if (DiskControllerType.SCSI.equals(type)
            && subType == null) {
         return VirtualBusLogicController.class;
      } else if (DiskControllerType.SATA.equals(type)
            && subType == null) {
         return VirtualAHCIController.class;
      } else {
         // This branch is reached for SCSI or SATA with a subtype and for any other type. For
         // example, SCSI with a subtype that HardwareDeviceEnums maps to LSI_LOGIC_SAS returns
         // VirtualLsiLogicSASController.
         DiskControllerModel.DiskControllerType controllerType =
               HardwareDeviceEnums.getDiskControllerType(type, subType);
         switch (controllerType.getEnumValue()) {
            case BUS_LOGIC:
               return VirtualBusLogicController.class;
            case LSI_LOGIC_PARALLEL:
               return VirtualLsiLogicController.class;
            case LSI_LOGIC_SAS:
               return VirtualLsiLogicSASController.class;
            case PARA_VIRTUALIZED:
               return ParaVirtualSCSIController.class;
            case AHCI:
               return VirtualAHCIController.class;
            case NVME:
               return VirtualNVMEController.class;
            default:
               // An enum value not listed above raises AssertionError rather than returning a null
               // class.
               throw new AssertionError(
                     "Unexpected controller type: " + controllerType);
         }
      }
   }

   private static String getType(Class<? extends VirtualController> controllerClass) {
      return VdcsUtil.getWsdlName(controllerClass);
   }

   /**
    * Combines resolution and naming; mapping failures reach the caller as AssertionError.
    */
   public static String getVimControllerType(
         DiskControllerType type, DiskControllerSubType subType) {
      Class<? extends VirtualController> controllerClass
            = getVimControllerClass(type, subType);
      return getType(controllerClass);
   }

   /**
    * Floppy and NVDIMM names skip the type mapping because each comes from one fixed class.
    */
   public static String getFloppyControllerType() {
      return getType(VirtualSIOController.class);
   }

   public static String getNVDIMMControllerType() {
      return getType(VirtualNVDIMMController.class);
   }
}
