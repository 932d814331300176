// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.DefaultHardwareConverterContext (written from this project's calls).
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.hardware.config.HardwareConfigurationProvider;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.ost.EnvelopeElement;

public class DefaultHardwareConverterContext implements HardwareConverterContext {
   private final EnvelopeElement envelope;
   private final HardwareConfigurationProvider configurationProvider;
   private final HardwareVersionProvider versionProvider;

   public DefaultHardwareConverterContext(EnvelopeElement envelope, HardwareConfigurationProvider configurationProvider,
         HardwareVersionProvider versionProvider) {
      this.envelope = envelope;
      this.configurationProvider = configurationProvider;
      this.versionProvider = versionProvider;
   }

   @Override
   public EnvelopeElement getEnvelope() {
      return envelope;
   }

   @Override
   public HardwareConfigurationProvider getConfigurationProvider() {
      return configurationProvider;
   }

   @Override
   public HardwareVersionProvider getVersionProvider() {
      return versionProvider;
   }
}
