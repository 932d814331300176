/*
 * Supplies the hardware version provider for a target, reporting problems through the given
 * callback.
 */
package com.vmware.ovfs.hwconfig;

import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovfs.activities.state.TargetInfo;

public interface HardwareVersionProviderLookup {
   HardwareVersionProvider getVersionProvider(
         TargetInfo targetInfo, IssuesCallback issueCallback);
}
