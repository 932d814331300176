/*
 * Works out which datastore or storage pod each virtual disk in a VM config spec should use.
 * createDatastoreAssignment converts the vDCS spec to its classic form and reads the VM-level
 * datastore id and the per-disk id map. It pairs each VirtualDisk among the config spec's device
 * changes with a DatastoreSelection keyed by the disk's device key. DatastoreAssignment keeps
 * those selections and builds a reverse index from storage reference to the disk keys placed on
 * it.
 */
package com.vmware.vdcs.vm.rp;

import com.vmware.vcenter.vdcs.ClassicVirtualMachineSpec;
import com.vmware.vcenter.vdcs.ClassicVmStorageModel;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vdcs.vm.DiskUtil;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetVmConfigSpecTreeDatastoreHelper implements Serializable {
   private static final long serialVersionUID = 1L;

   public static class DatastoreAssignment implements Serializable {
      private static final long serialVersionUID = 1L;

      private final DatastoreSelection vmDatastoreSelection;

      private final Map<Integer, DatastoreSelection> diskDatastoreSelectionMap;

      /**
       * Reverse index from a pod or datastore reference to the device keys of the disks placed
       * there. It is built once in the constructor.
       */
      private final Map<ManagedObjectReference, List<Integer>> diskDatastoreDeviceMap;

      public DatastoreAssignment(DatastoreSelection vmDatastoreSelection, Map<Integer, DatastoreSelection> diskDatastoreSelectionMap) {
         super();
         this.vmDatastoreSelection = vmDatastoreSelection;
         this.diskDatastoreSelectionMap = diskDatastoreSelectionMap;
         this.diskDatastoreDeviceMap = new HashMap<ManagedObjectReference, List<Integer>>();
         // Example: disks 2000 and 2001 on pod P and disk 2002 with no selection give {P: [2000,
         // 2001]}. Entries with no selection have a null reference and are skipped.
         for (Map.Entry<Integer, DatastoreSelection> e : diskDatastoreSelectionMap.entrySet()) {
            Integer deviceId = e.getKey();
            DatastoreSelection diskDatastore = e.getValue();
            ManagedObjectReference storageMoref = diskDatastore.getDatastoreMoRef();
            // When a pod is set, the pod reference is the grouping key instead of the datastore
            // reference.
            if (diskDatastore.isStoragePod()) {
               storageMoref = diskDatastore.getStoragePodMoRef();
            }
            if (storageMoref != null) {
               List<Integer> devices = this.diskDatastoreDeviceMap.get(storageMoref);
               if (devices == null) {
                  devices = new ArrayList<Integer>();
                  this.diskDatastoreDeviceMap.put(storageMoref, devices);
               }
               devices.add(deviceId);
            }
         }
      }

      public DatastoreSelection getVmDatastoreSelection() {
         return this.vmDatastoreSelection;
      }

      public Map<Integer, DatastoreSelection> getDiskDatastoreSelectionMap() {
         return this.diskDatastoreSelectionMap;
      }

      public Map<ManagedObjectReference, List<Integer>> getDiskDatastoreDeviceMap() {
         return this.diskDatastoreDeviceMap;
      }

      public Collection<DatastoreSelection> getAllSelections() {
         // The VM-level selection comes first, then the disk selections in map iteration order.
         // Entries may be noSelection, and the capacity is the exact count.
         Collection<DatastoreSelection> result = new ArrayList<DatastoreSelection>(1 + this.diskDatastoreSelectionMap.size());
         result.add(this.vmDatastoreSelection);
         result.addAll(this.diskDatastoreSelectionMap.values());
         return result;
      }
   }

   public static DatastoreAssignment createDatastoreAssignment(VirtualMachineSpec vmSpec, ConfigSpec configSpec) {
      ClassicVirtualMachineSpec classicVmSpec = (ClassicVirtualMachineSpec) vmSpec._convertTo(ClassicVirtualMachineSpec.class);
      ClassicVmStorageModel classicVmStorage = classicVmSpec.getClassicVmStorage();
      // These checks run only when assertions are enabled.
      assert (classicVmStorage != null) : "Expected classic vm storage";

      String vmDatastoreId = classicVmStorage.getDatastoreId();
      assert (vmDatastoreId != null) : "Expected vm-level datastore id to have been set";
      DatastoreSelection vmDatastoreSelection = DatastoreSelection.byVapiId(vmDatastoreId);

      // getDeviceChange is read without a null check, so the config spec must carry a device
      // change array.
      VirtualDeviceSpec[] deviceSpecs = configSpec.getDeviceChange();
      // The full device list is collected first because DiskUtil.getDiskDeviceId receives all
      // devices to derive a disk's id.
      VirtualDevice[] allDevices = new VirtualDevice[deviceSpecs.length];
      for (int i = 0; i < deviceSpecs.length; i++) {
         allDevices[i] = deviceSpecs[i].getDevice();
      }

      Map<Integer, DatastoreSelection> diskDatastoreSelections = new HashMap<Integer, DatastoreSelection>();
      for (VirtualDevice device : allDevices) {
         if (device instanceof VirtualDisk) {
            VirtualDisk disk = (VirtualDisk) device;
            // The derived string id is the key into the classic storage's per-disk datastore map.
            // If the map is null or the disk is missing from it, the disk gets noSelection through
            // byVapiId.
            String deviceId = DiskUtil.getDiskDeviceId(allDevices, disk.getKey());

            String diskDatastoreId = null;
            Map<String, String> diskDatastoreIds = classicVmStorage.getDiskDatastoreIds();
            if (diskDatastoreIds != null) {
               diskDatastoreId = diskDatastoreIds.get(deviceId);
            }

            DatastoreSelection diskDatastoreSelection = DatastoreSelection.byVapiId(diskDatastoreId);
            // Stored under the numeric device key, not the derived string id, and that key is what
            // DatastoreAssignment indexes.
            diskDatastoreSelections.put(disk.getKey(), diskDatastoreSelection);
         }
      }

      return new DatastoreAssignment(vmDatastoreSelection, diskDatastoreSelections);
   }
}
