/*
 * Spring component that builds a hardware version provider for a target from the ESX capabilities
 * returned by the inherited getCapabilities. It files any lookup issues under the version-provider
 * issue kind.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.hardware.config.LenientHardwareVersionProvider;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.state.TargetInfo;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class HardwareVersionProviderLookupImpl extends HardwareConfigLookupBase
      implements HardwareVersionProviderLookup {

   public HardwareVersionProviderLookupImpl() {
   }

   @Override
   protected void addIssues(
         final IssuesCallback issueCallback,
         final MessageKeys hwCfgMessage, final Object ... args) {
      // Issues raised during the lookup are filed through addIssueGettingVersionProvider, which
      // keeps them apart from the other issue kinds IssuesCallback accepts.
      HardwareConfigIssueCommons.addIssueGettingVersionProvider(
            issueCallback, hwCfgMessage, args);
   }

   @Override
   public HardwareVersionProvider getVersionProvider(
         final TargetInfo targetInfo, final IssuesCallback issueCallback) {
      final Collection<ESXCapability> esxCapabilities = getCapabilities(targetInfo, issueCallback);
      // The size check is needed because HardwareVersionProviderImpl throws
      // IllegalArgumentException on an empty capability collection.
      if (esxCapabilities.size() > 0) {
         return new HardwareVersionProviderImpl(esxCapabilities);
      } else {
         // Fall back to the lenient provider when no capabilities are known
         return LenientHardwareVersionProvider.getInstance();
      }
   }
}
