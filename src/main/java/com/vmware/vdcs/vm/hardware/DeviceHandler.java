/*
 * Provides helpers for building vim device change specs. They wrap devices in add, edit or remove
 * specs and unwrap specs back to devices. They parse numeric keys out of prefixed device ids, sort
 * ids by those keys and check that the keys run 0,1,2 with no gaps. They also find or create the
 * SIO controller that port devices attach to, queuing an ADD spec when one has to be created.
 */
package com.vmware.vdcs.vm.hardware;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vdcs.vm.MessageKeys;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualSIOControllerImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualSIOController;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeviceHandler
{
   protected static final Logger logger =
      LoggerHelper.getLogger(DeviceHandler.class.getName());

   /**
    * Every controller built by createSIOController gets this same fixed key.
    */
   private static final int SIO_CONTROLLER_DEVICE_CREATE_KEY = -400;

   protected enum DeviceOperation
   {
      ADD, EDIT, REMOVE;
   };

   protected VirtualDeviceSpec deviceToDeviceSpec(VirtualDevice device, DeviceOperation operation)
   {
      VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();

      VirtualDeviceSpec.Operation vdOperation;

      // The default branch is unreachable with the three constants; a null operation makes the
      // switch throw NullPointerException.
      switch (operation)
      {
      case ADD:
         vdOperation = VirtualDeviceSpec.Operation.add;
         break;
      case EDIT:
         vdOperation = VirtualDeviceSpec.Operation.edit;
         break;
      case REMOVE:
         vdOperation = VirtualDeviceSpec.Operation.remove;
         break;
      default:
         vdOperation = VirtualDeviceSpec.Operation.add;
         break;
      }

      spec.setOperation(vdOperation);
      spec.setDevice(device);
      return spec;
   }

   protected List<VirtualDevice> deviceSpecToDevice(List<VirtualDeviceSpec> existingDeviceSpecList)
   {
      List<VirtualDevice> virtualDevices = new ArrayList<VirtualDevice>();
      // A null input gives an empty list rather than null; a null element inside the list would
      // throw NullPointerException.
      if (existingDeviceSpecList == null) {
         return virtualDevices;
      }
      
      for (VirtualDeviceSpec vds : existingDeviceSpecList) {
         virtualDevices.add(vds.getDevice());
      }

      return virtualDevices;
   }

   protected Integer getKeyNumber(String deviceId, String device)
   {
      try
      {
         // The key is the text after the first occurrence of the prefix: "port12" with "port"
         // gives indexOf 0 + 4, so "12" becomes 12. Any failure, such as a null id, an absent
         // prefix or non-numeric text, is reported as InvalidArgument carrying the id and prefix.
         return Integer.parseInt(deviceId.substring(deviceId.indexOf(device)+device.length(),deviceId.length()));
      }
      catch (Exception e)
      {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_device_id, new Object[] {deviceId, device});
      }
   }

   protected SortedSet<String> sortDeviceKeys(Set<String> deviceIds, String device)
   {
      // The ids are ordered by numeric key, so "port2" comes before "port10". Ids with the same
      // number count as duplicates and only one of them is kept. An unparsable id throws
      // InvalidArgument during addAll.
      SortedSet<String> keys = new TreeSet<String>(new DeviceComparator(device));
      keys.addAll(deviceIds);

      return keys;
   }

   protected boolean validateDeviceIdsForCreate(SortedSet<String> deviceIds, String device)
   {
      // Copying a SortedSet into a TreeSet keeps its comparator, so ids from sortDeviceKeys stay
      // in numeric order.
      SortedSet<String> keys = new TreeSet<String>(deviceIds);
      int i = 0;
      for (String devId : keys)
      {
         Integer key = getKeyNumber(devId, device);
         // The keys must be exactly 0,1,2,…: {port0, port1, port3} fails at port3 because i is 2
         // there. An empty set passes.
         if (key != i)
         {
            return false;
         }
         i++;
      }
      return true;
   }

   protected VirtualController getSIOConroller(List<? extends VirtualDevice> existingVirtualDevices,
         List<VirtualDeviceSpec> portsConfigSpecs)
   {
      VirtualController controller = findSIOController(existingVirtualDevices);
      if (controller == null)
      {
         // The new controller is recorded as an ADD spec, so portsConfigSpecs must be a non-null,
         // mutable list whenever no controller already exists.
         controller = createSIOController();
         portsConfigSpecs.add(deviceToDeviceSpec(controller, DeviceOperation.ADD));
      }

      return controller;
   }

   private VirtualSIOController findSIOController(
         List<? extends VirtualDevice> virtualDevices)
   {
      if (virtualDevices == null)
      {
         return null;
      }
      VirtualSIOController sioCtlr = null;
      // The first SIO controller in list order wins, and the result is logged even when it is
      // null.
      for (VirtualDevice device : virtualDevices)
      {
         if (device instanceof VirtualSIOController)
         {
            sioCtlr = (VirtualSIOController)device;
            break;
         }
      }
      logger.debug("VirtualSIOController found: {0}", sioCtlr);

      return sioCtlr;
   }

   private VirtualController createSIOController()
   {
      VirtualSIOController controller = new VirtualSIOControllerImpl();
      controller.setBusNumber(0);
      controller.setKey(SIO_CONTROLLER_DEVICE_CREATE_KEY);

      return controller;
   }

   /**
    * By default the guest may control the device, but it is neither connected now nor at power-on.
    */
   protected VirtualDevice.ConnectInfo createDefaultVirtualDeviceConnectInfo() {
      VirtualDevice.ConnectInfo connectInfo  = new VirtualDeviceImpl.ConnectInfoImpl();
      connectInfo.setAllowGuestControl(true);
      connectInfo.setConnected(false);
      connectInfo.setStartConnected(false);
      
      return connectInfo;
   }
   
   private class DeviceComparator implements Comparator<String>
   {
      private String prefix;

      protected DeviceComparator(String pre)
      {
         prefix = pre;
      }

      @Override
      public int compare(String deviceId1, String deviceId2)
      {
         // The ids are compared by their parsed numbers, not as text. An id that cannot be parsed
         // throws InvalidArgument out of the comparison.
         Integer key1 = getKeyNumber(deviceId1, prefix);
         Integer key2 = getKeyNumber(deviceId2, prefix);
         if (key1.equals(key2)) return 0;
         if (key1 > key2) return 1;

         return -1;
      }
   }
}
