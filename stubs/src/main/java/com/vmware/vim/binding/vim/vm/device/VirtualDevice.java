// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualDevice (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VirtualDevice extends DataObject {
   default int getKey() { return _int("key"); }
   default void setKey(int v) { _set("key", v); }
   default Description getDeviceInfo() { return _get("deviceInfo"); }
   default void setDeviceInfo(Description v) { _set("deviceInfo", v); }
   default VirtualDevice.BackingInfo getBacking() { return _get("backing"); }
   default void setBacking(VirtualDevice.BackingInfo v) { _set("backing", v); }
   default VirtualDevice.ConnectInfo getConnectable() { return _get("connectable"); }
   default void setConnectable(VirtualDevice.ConnectInfo v) { _set("connectable", v); }
   default VirtualDevice.BusSlotInfo getSlotInfo() { return _get("slotInfo"); }
   default void setSlotInfo(VirtualDevice.BusSlotInfo v) { _set("slotInfo", v); }
   default Integer getControllerKey() { return _get("controllerKey"); }
   default void setControllerKey(Integer v) { _set("controllerKey", v); }
   default Integer getUnitNumber() { return _get("unitNumber"); }
   default void setUnitNumber(Integer v) { _set("unitNumber", v); }
   interface BackingInfo extends DataObject { }
   interface BusSlotInfo extends DataObject { }
   interface PciBusSlotInfo extends VirtualDevice.BusSlotInfo {
      default Integer getPciSlotNumber() { return _get("pciSlotNumber"); }
      default void setPciSlotNumber(Integer v) { _set("pciSlotNumber", v); }
   }
   interface ConnectInfo extends DataObject {
      default boolean isStartConnected() { return _bool("startConnected"); }
      default void setStartConnected(boolean v) { _set("startConnected", v); }
      default boolean isAllowGuestControl() { return _bool("allowGuestControl"); }
      default void setAllowGuestControl(boolean v) { _set("allowGuestControl", v); }
      default boolean isConnected() { return _bool("connected"); }
      default void setConnected(boolean v) { _set("connected", v); }
   }
   interface DeviceBackingInfo extends VirtualDevice.BackingInfo {
      default String getDeviceName() { return _get("deviceName"); }
      default void setDeviceName(String v) { _set("deviceName", v); }
      default Boolean getUseAutoDetect() { return _get("useAutoDetect"); }
      default void setUseAutoDetect(Boolean v) { _set("useAutoDetect", v); }
   }
   interface FileBackingInfo extends VirtualDevice.BackingInfo {
      default String getFileName() { return _get("fileName"); }
      default void setFileName(String v) { _set("fileName", v); }
      default ManagedObjectReference getDatastore() { return _get("datastore"); }
      default void setDatastore(ManagedObjectReference v) { _set("datastore", v); }
   }
}
