// Stand-in for the OVF library's com.vmware.ovf.hardware.model.NetworkAdapter (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import com.vmware.ovf.hardware.NetworkAdapterType;

public class NetworkAdapter extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private int ordinal = 0;
   private NetworkAdapterType type;
   private String networkName;
   private Boolean startConnected;
   private String macAddress;
   private Integer pciSlotNumber;
   private Boolean allowGuestControl;
   private Boolean wakeOnLanEnabled;

   public int getOrdinal() {
      return ordinal;
   }

   public void setOrdinal(int ordinal) {
      this.ordinal = ordinal;
   }

   public NetworkAdapterType getType() {
      return type;
   }

   public void setType(NetworkAdapterType type) {
      this.type = type;
   }

   public String getNetworkName() {
      return networkName;
   }

   public void setNetworkName(String networkName) {
      this.networkName = networkName;
   }

   public Boolean getStartConnected() {
      return startConnected;
   }

   public void setStartConnected(Boolean startConnected) {
      this.startConnected = startConnected;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public Integer getPciSlotNumber() {
      return pciSlotNumber;
   }

   public void setPciSlotNumber(Integer pciSlotNumber) {
      this.pciSlotNumber = pciSlotNumber;
   }

   public Boolean getAllowGuestControl() {
      return allowGuestControl;
   }

   public void setAllowGuestControl(Boolean allowGuestControl) {
      this.allowGuestControl = allowGuestControl;
   }

   public Boolean getWakeOnLanEnabled() {
      return wakeOnLanEnabled;
   }

   public void setWakeOnLanEnabled(Boolean wakeOnLanEnabled) {
      this.wakeOnLanEnabled = wakeOnLanEnabled;
   }
}
