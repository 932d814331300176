/*
 * Moves the VM hardware version between the platform settings model and the OVF hardware model in
 * both directions. On export, addToHwModel falls back to HardwareVersion.any() with a warning when
 * the settings or their version are missing. On import, addVmPlatformSettingsToSpec creates
 * platform settings on the spec if needed, consults the CPU compatibility section, and then sets
 * the converted hardware version.
 */
package com.vmware.ovfs.handler.hardware;

import com.vmware.ovf.handler.vmw.CpuCompatibilitySectionElement;
import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.builder.HardwareBuilder;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.handler.HardwareDeviceEnums;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmPlatformSettingsModel;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.springframework.stereotype.Component;

@Component
public class VmPlatformSettingsHandler {

   private static final Logger logger = LoggerHelper.getLogger(VmPlatformSettingsHandler.class);

   public void addToHwModel(VmPlatformSettingsModel vmPlatformSettings, HardwareBuilder hardwareBuilder) {
      HardwareVersion hwVersion;
      // Missing settings and missing version take separate branches only to log different
      // warnings; both give the builder the same any() version.
      if (vmPlatformSettings != null) {
         VmPlatformSettingsModel.HardwareVersion vmHwVersion = vmPlatformSettings.getHwVersion();
         if (vmHwVersion != null) {
            hwVersion = HardwareDeviceEnums.getHardwareVersionInverse(vmHwVersion);
         } else {
            hwVersion = HardwareVersion.any();
            logger.warn("No HW version on platform settings, defaulting to {0}", hwVersion);
         }
      } else {
         hwVersion = HardwareVersion.any();
         logger.warn("No platform settings, defaulting to HW version {0}", hwVersion);
      }
      hardwareBuilder.setHardwareVersion(hwVersion);
   }

   //----------------------------------------------------------------------------------------------------------------
   // Import
   //----------------------------------------------------------------------------------------------------------------

   public void addVmPlatformSettingsToSpec(VAppTree tree,
                                           HardwareVersion hardwareVersion,
                                           ContentElement toplevelSection) {
      VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
      VmPlatformSettingsModel.HardwareVersion hwVersion =
            HardwareDeviceEnums.getHardwareVersion(hardwareVersion);

      // Fetching or creating the settings first lets the features step and the version setter work
      // on the same object attached to the spec.
      VmPlatformSettingsModel vmPlatformSettings = getOrCreatePlatformSettings(vmSpec);
      addFeaturesModelToVmPlatformSettings(vmPlatformSettings, toplevelSection);
      // Set last, overwriting any version already present on existing settings.
      vmPlatformSettings.setHwVersion(hwVersion);
   }

   /**
    * Reuses existing platform settings so that values already on the spec survive; a new model is
    * attached only when none exists.
    */
   private VmPlatformSettingsModel getOrCreatePlatformSettings(VirtualMachineSpec spec) {
      VmPlatformSettingsModel platformSettings = spec.getPlatformSettings();
      if (platformSettings == null) {
         platformSettings = new VmPlatformSettingsModel();
         spec.setPlatformSettings(platformSettings);
      }
      return platformSettings;
   }

   private void addFeaturesModelToVmPlatformSettings(VmPlatformSettingsModel settings, ContentElement toplevelSection) {
      // With or without the section, the settings object is left unchanged.
      CpuCompatibilitySectionElement cpuCompatibilitySectionElement =
            EnvelopeUtils.getSection(toplevelSection, CpuCompatibilitySectionElement.class);
      if (cpuCompatibilitySectionElement == null) {
         return;
      }
      // CPU compatibility settings are not applied to the platform settings.
   }
}
