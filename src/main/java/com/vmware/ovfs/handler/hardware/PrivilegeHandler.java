package com.vmware.ovfs.handler.hardware;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.rasd.ItemElement;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.hardware.select.HardwareSectionSelector;
import com.vmware.ovf.hardware.select.NoSupportedVersionsException;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.authz.PrivilegeRequirement;
import com.vmware.ovfs.hwconfig.HardwareVersionProviderLookup;
import com.vmware.ovfs.hwconfig.IssuesCallback;
import com.vmware.ovfs.hwconfig.NullIssuesCallback;
import com.vmware.ovfs.util.ImmediateFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Simple call to add the AddDisk privilege requirement as necessary.
 */
@Component
public class PrivilegeHandler {

   private static final Logger logger = LoggerHelper.getLogger(PrivilegeHandler.class);

   @Autowired
   private HardwareVersionProviderLookup hwVersionProviderLookup;

   @VisibleForTesting
   public void setHwVersionProviderLookup(HardwareVersionProviderLookup hwVersionProviderLookup) {
      this.hwVersionProviderLookup = hwVersionProviderLookup;
   }

   /**
    * Returns if the disk item matches the desired deployment configuration.
    * 
    * @param item The disk item.
    * @param configuration The desired configuration id.
    * @return True if it is a match, else false.
    */
   private boolean isDeploymentOptionMatch(ItemElement item, String configuration) {
      // An item that lists no configurations applies to every configuration, including a null one.
      Collection<String> configurations = item.getConfigurations();
      if (configurations.isEmpty()) {
         return true;
      }

      return configurations.contains(configuration);
   }

   /**
    * Return if the given virtual system element and desired configuration has disks that are applied to it.
    * 
    * @param vs The virtual system.
    * @param configuration The desired configuration.
    * @return True if it has disks, else false.
    */
   private boolean hasDisks(VirtualSystemElement vs, String configuration, HardwareVersionProvider hwVersionProvider) {
      VirtualHardwareSectionElement hwSection;
      try {
         // Only the preferred hardware section is examined. A virtual system with no supported
         // hardware version, or with no section, counts as having no disks.
         hwSection = HardwareSectionSelector.getPreferredHardwareSection(vs, hwVersionProvider);
      } catch (NoSupportedVersionsException e) {
         logger.info("No supported hardware versions for {0}, skipping", vs.getOvfId());
         return false;
      }

      if (hwSection == null) {
         return false;
      }

      Collection<ItemElement> items = hwSection.getItems();
      for (ItemElement item : items) {
         // Resource type 17 is a disk drive
         if (17 == item.getResourceType() && isDeploymentOptionMatch(item, configuration)) {
            logger.debug("Found disks on {0}", vs.getOvfId());
            return true;
         }
      }

      return false;
   }

   /**
    * Return if the envelope has disks.
    * 
    * @param ctx The param context.
    * @return True if it has disks, else false.
    */
   private boolean hasDisks(OvfParamsContext ctx) {
      String configuration = ctx.getConfiguration();

      // Return true if just ANY has disks for this configuration
      EnvelopeElement envelope = ctx.getEnvelope();

      Collection<VirtualSystemElement> virtualSystemElements = EnvelopeUtils.getVirtualSystemElements(envelope);

      TargetInfo targetInfo = ctx.getTargetInfo();

      // Disk presence doesn't depend on specific issue list, so use the null callback
      IssuesCallback issuesCallback = NullIssuesCallback.getInstance();

      // The version provider is looked up once and shared by all virtual systems. The loop stops
      // at the first system that has a disk.
      HardwareVersionProvider hwVersionProvider = hwVersionProviderLookup.getVersionProvider(targetInfo,
            issuesCallback);

      for (VirtualSystemElement vs : virtualSystemElements) {
         if (hasDisks(vs, configuration, hwVersionProvider)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Adds the AddNewDisk privilege on the formatted target id only when some virtual system has a
    * disk for the chosen configuration and the target is not a probe. hasDisks runs first, so the
    * envelope is scanned even for probes. The result is already complete when it is wrapped in the
    * future.
    */
   public Future<OvfParamsResult> determineRequiredPrivileges(OvfParamsContext ctx) {
      OvfParamsResult result = new OvfParamsResult();
      TargetInfo targetInfo = ctx.getTargetInfo();
      if (hasDisks(ctx) && !targetInfo.isProbe()) {
         PrivilegeRequirement req = PrivilegeRequirement.forEntity("VirtualMachine.Config.AddNewDisk",
               targetInfo.getFormattedTargetId());
         result.addPrivilegeRequirement(req);
      }
      return new ImmediateFuture(result);
   }
}
