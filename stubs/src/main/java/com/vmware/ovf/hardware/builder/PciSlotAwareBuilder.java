// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.PciSlotAwareBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

public interface PciSlotAwareBuilder {
   void setPciSlotNumber(int pciSlotNumber);
}
