// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.HardwareConverterContext (written from this project's calls).
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.hardware.config.HardwareConfigurationProvider;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.ost.EnvelopeElement;

public interface HardwareConverterContext {
   EnvelopeElement getEnvelope();

   HardwareConfigurationProvider getConfigurationProvider();

   HardwareVersionProvider getVersionProvider();
}
