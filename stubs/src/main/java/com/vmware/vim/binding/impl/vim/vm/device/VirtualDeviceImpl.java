// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;

/**
 * The real binding class declares its own typed property fields, while this stub body declares
 * none.
 */
public class VirtualDeviceImpl extends DataObjectImpl implements VirtualDevice {
   public static class ConnectInfoImpl extends DataObjectImpl implements VirtualDevice.ConnectInfo { }
   public static class PciBusSlotInfoImpl extends DataObjectImpl implements VirtualDevice.PciBusSlotInfo {
      public PciBusSlotInfoImpl() { }
      public PciBusSlotInfoImpl(Integer pciSlotNumber) {
         _set("pciSlotNumber", pciSlotNumber);
      }
   }
}
