// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.device.VirtualUSBController (written from this project's calls).
package com.vmware.vim.binding.vim.vm.device;

public interface VirtualUSBController extends VirtualController {
   default Boolean getEhciEnabled() { return _get("ehciEnabled"); }
   default void setEhciEnabled(Boolean v) { _set("ehciEnabled", v); }
   interface PciBusSlotInfo extends VirtualDevice.PciBusSlotInfo {
      default Integer getEhciPciSlotNumber() { return _get("ehciPciSlotNumber"); }
      default void setEhciPciSlotNumber(Integer v) { _set("ehciPciSlotNumber", v); }
   }
}
