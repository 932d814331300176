// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.NetworkAdapterBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.NetworkAdapter;

public class NetworkAdapterBuilder implements PciSlotAwareBuilder, ConnectedAwareBuilder {
   private final NetworkAdapter nic = new NetworkAdapter();
   private final Hardware hardware;

   NetworkAdapterBuilder(Hardware hardware) {
      this.hardware = hardware;
   }

   @Override
   public void setPciSlotNumber(int pciSlotNumber) {
      nic.setPciSlotNumber(pciSlotNumber);
   }

   @Override
   public void setStartConnected(boolean startConnected) {
      nic.setStartConnected(startConnected);
   }

   public void setOrdinal(int ordinal) {
      nic.setOrdinal(ordinal);
   }

   public void setType(NetworkAdapterType type) {
      nic.setType(type);
   }

   public void setNetworkName(String networkName) {
      nic.setNetworkName(networkName);
   }

   public void setMacAddress(String macAddress) {
      nic.setMacAddress(macAddress);
   }

   public void setAllowGuestControl(boolean allowGuestControl) {
      nic.setAllowGuestControl(allowGuestControl);
   }

   public void setWakeOnLanEnabled(boolean wakeOnLanEnabled) {
      nic.setWakeOnLanEnabled(wakeOnLanEnabled);
   }

   public HardwareReference<NetworkAdapter> finishAndAdd() {
      hardware.getNetworkAdapters().add(nic);
      return new HardwareReference<>(nic);
   }
}
