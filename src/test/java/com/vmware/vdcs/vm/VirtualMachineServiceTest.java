/*
 * Checks how the virtual machine service maps inventory VMs into JSON specs, and how the internal
 * service turns a spec into a placement spec on a cluster, with host, datastore and network
 * backing chosen for it. place builds one spec as JSON, varying only the network, cluster and
 * hardware version, and calls the internal bean by name, so failures come out as thrown
 * exceptions.
 */
package com.vmware.vdcs.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.vmware.vapi.host.SharedHost;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vdcs.vm.api.VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

class VirtualMachineServiceTest {

   @Test
   void specOfAnInventoryVm() {
      // Disks and controllers are keyed by device id, such as scsi0:0 and scsi0, in snake_case
      // sections.
      JSONObject spec = SharedHost.run("virtualMachineService get [\"VirtualMachine:vm-40\"]").getJSONObject("result");
      assertEquals("web01", spec.getJSONObject("vm").getString("name"));
      assertEquals("otherGuest64", spec.getJSONObject("vm").getString("operating_system_type"));
      assertEquals(2, spec.getJSONObject("vm_compute").getInt("num_cpus"));
      assertEquals(2048, spec.getJSONObject("vm_compute").getInt("memory"));
      assertEquals("HW13", spec.getJSONObject("platform_settings").getString("hw_version"));
      JSONObject disk = spec.getJSONObject("vm_storage").getJSONObject("disks").getJSONObject("scsi0:0");
      // 1L << 30 bytes is one GiB; the disk id is the datastore path of its backing file.
      assertEquals(1L << 30, disk.getLong("capacity"));
      assertEquals("[sharedDs] web01/web01.vmdk", disk.getJSONObject("disk_id").getString("id"));
      assertEquals("LSI_LOGIC_PARALLEL",
            spec.getJSONObject("vm_storage").getJSONObject("disk_controllers").getJSONObject("scsi0").getString("type"));
      JSONObject nic = spec.getJSONObject("vm_networking").getJSONObject("nics").getJSONObject("ethernet0");
      assertEquals("Network:network-13", nic.getString("connection"));
      assertEquals("00:50:56:8a:10:01", nic.getString("mac_address"));
      assertEquals("MANUAL", nic.getString("mac_address_type"));
      assertEquals("FIXED", spec.getJSONObject("customization_settings").getJSONObject("ip_assignment").getString("ip_allocation_policy"));

      // A VM inside a vApp gets a vapp_vm section naming that vApp, and this one has a paravirtual
      // controller.
      JSONObject inVApp = SharedHost.run("virtualMachineService get [\"VirtualMachine:vm-51\"]").getJSONObject("result");
      assertEquals("VirtualApp:resgroup-v50", inVApp.getJSONObject("vapp_vm").getString("vapp"));
      assertEquals("PARA_VIRTUALIZED",
            inVApp.getJSONObject("vm_storage").getJSONObject("disk_controllers").getJSONObject("scsi0").getString("type"));

      // An unknown VM answers with an error of type NotFound, not a thrown exception.
      JSONObject error = SharedHost.run("virtualMachineService get [\"VirtualMachine:vm-999\"]").getJSONObject("error");
      assertEquals("NotFound", error.getString("type"));
   }

   /**
    * The spec asks for 2 CPUs, 2048 memory, one 1073741824-byte disk on an LSI Logic controller
    * and one VMXNET3 NIC; the argument array is the spec, null and the cluster id.
    */
   private static VirtualMachinePlacementSpec place(String network, String cluster, String hwVersion) throws Throwable {
      String spec = "{\"vm\":{\"name\":\"placed\"},\"vmCompute\":{\"numCpus\":2,\"memory\":2048},"
            + "\"platformSettings\":{\"hwVersion\":\"" + hwVersion + "\"},\"vmStorage\":{"
            + "\"diskControllers\":{\"scsi0\":{\"deviceId\":\"scsi0\",\"type\":\"LSI_LOGIC_PARALLEL\"}},"
            + "\"disks\":{\"scsi0:0\":{\"deviceId\":\"scsi0:0\",\"capacity\":1073741824}}},"
            + "\"vmNetworking\":{\"nics\":{\"ethernet0\":{\"deviceId\":\"ethernet0\",\"type\":\"VMXNET3\",\"connection\":\"" + network + "\"}}}}";
      return (VirtualMachinePlacementSpec) SharedHost.get().call("virtualMachineServiceInternal", "getVimPlacementSpec",
            new JSONArray("[" + spec + ", null, \"" + cluster + "\"]"));
   }

   @Test
   void placementSpecPutsTheVmOnAHostWithItsNetworkAndADatastore() throws Throwable {
      // network-14 with HW13 on cluster domain-c7 is the base case.
      VirtualMachinePlacementSpec placement = place("Network:network-14", "ClusterComputeResource:domain-c7", "HW13");
      assertEquals("ClusterComputeResource:domain-c7", placement.getCluster().toString());
      // only host-10 has the "Backup Network"
      assertArrayEquals(new ManagedObjectReference[] { new ManagedObjectReference("HostSystem", "host-10") },
            placement.getPlacementSpec().getHosts());
      ConfigSpec config = placement.getPlacementSpec().getConfigSpec();
      assertEquals("placed", config.getName());
      assertEquals(2, config.getNumCPUs());
      // The VM path begins with the chosen datastore's name in brackets.
      assertTrue(config.getFiles().getVmPathName().startsWith("[sharedDs]"));
      VirtualDevice[] devices = Arrays.stream(config.getDeviceChange()).map(VirtualDeviceSpec::getDevice).toArray(VirtualDevice[]::new);
      VirtualDisk disk = (VirtualDisk) Arrays.stream(devices).filter(d -> d instanceof VirtualDisk).findFirst().get();
      // 1073741824 bytes / 1024 = 1048576 KB, so the capacity is carried over in KB.
      assertEquals(1048576L, disk.getCapacityInKB());
      assertEquals("datastore-11", ((VirtualDevice.FileBackingInfo) disk.getBacking()).getDatastore().getValue());
      VirtualEthernetCard nic = (VirtualEthernetCard) Arrays.stream(devices).filter(d -> d instanceof VirtualEthernetCard).findFirst().get();
      // The NIC is backed by network name, so network-14 resolves to Backup Network.
      assertEquals("Backup Network", ((VirtualEthernetCard.NetworkBackingInfo) nic.getBacking()).getDeviceName());

      // the hosts lack vmx-14: the placement falls back to the newest config option that they have
      assertEquals("placed", place("Network:network-13", "ClusterComputeResource:domain-c7", "HW14").getPlacementSpec().getConfigSpec().getName());
      // An unknown network throws NotFound, as does an unknown cluster on the next line.
      assertThrows(NotFound.class, () -> place("Network:network-99", "ClusterComputeResource:domain-c7", "HW14"));
      assertThrows(NotFound.class, () -> place("Network:network-13", "ClusterComputeResource:domain-c99", "HW13"));
   }
}
