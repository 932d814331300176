/*
 * Covers vApp startup settings and the internal vApp service against the sample inventory: get and
 * update of startup entries by vApp or by VM through host commands, the error types for entities
 * without a parent vApp or with unknown ids, and direct calls into the internal service by name or
 * through its bean. The vApps used are root resgroup-v70 with child resgroup-v71, and root
 * resgroup-v50 holding vm-51 and vm-52.
 */
package com.vmware.vdcs.vapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.vmware.vapi.host.SharedHost;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vdcs.vapp.impl.Location;
import com.vmware.vdcs.vapp.impl.VAppChildren;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

class VAppStartupTest {

   /**
    * Reads the error type of a command expected to fail; a success answer throws on the missing
    * error key.
    */
   private static String errorType(String command) {
      return SharedHost.run(command).getJSONObject("error").getString("type");
   }

   @Test
   void anUpdateShowsInTheNextGet() {
      // the child vApp "tier" and its VM: the sample inventory's lab vApp is used by this test only
      JSONObject vApp = SharedHost.run("vAppStartupService get [\"VirtualApp:resgroup-v71\"]").getJSONObject("result");
      assertEquals(1, vApp.getInt("start_order"));
      assertEquals("POWER_OFF", vApp.getString("stop_action"));
      // update must answer exactly a null result and nothing else, compared as whole JSON strings.
      assertEquals(new JSONObject().put("result", JSONObject.NULL).toString(), SharedHost.run("vAppStartupService update"
            + " [\"VirtualApp:resgroup-v71\", {\"startOrder\":3,\"startAction\":\"NONE\",\"stopAction\":\"SUSPEND\"}]").toString());
      vApp = SharedHost.run("vAppStartupService get [\"VirtualApp:resgroup-v71\"]").getJSONObject("result");
      // Compared as a whole string, so the get for a vApp must give exactly these three fields.
      assertEquals("{\"start_action\":\"NONE\",\"stop_action\":\"SUSPEND\",\"start_order\":3}", vApp.toString());

      // updateByVm also carries the delays and the waiting-for-guest flag, which the vApp update
      // above leaves out.
      SharedHost.run("vAppStartupService updateByVm [\"VirtualMachine:vm-72\", {\"startOrder\":2,\"startAction\":\"POWER_ON\","
            + "\"stopAction\":\"GUEST_SHUTDOWN\",\"startDelaySeconds\":5,\"stopDelaySeconds\":7,\"waitingForGuest\":true}]");
      JSONObject vm = SharedHost.run("vAppStartupService getByVm [\"VirtualMachine:vm-72\"]").getJSONObject("result");
      assertEquals(2, vm.getInt("start_order"));
      assertEquals("GUEST_SHUTDOWN", vm.getString("stop_action"));
      assertEquals(5, vm.getInt("start_delay_seconds"));
      assertEquals(7, vm.getInt("stop_delay_seconds"));
      assertEquals(true, vm.getBoolean("waiting_for_guest"));
   }

   @Test
   void onlyEntitiesWithAParentVAppHaveAStartupOrder() {
      // a root vApp and a VM outside any vApp have no entry in a parent vApp's startup list
      assertEquals("NotAllowedInCurrentState", errorType("vAppStartupService get [\"VirtualApp:resgroup-v50\"]"));
      assertEquals("NotAllowedInCurrentState", errorType("vAppStartupService getByVm [\"VirtualMachine:vm-40\"]"));
      // An id that names no entity gives NotFound rather than NotAllowedInCurrentState.
      assertEquals("NotFound", errorType("vAppStartupService get [\"VirtualApp:resgroup-v999\"]"));
      // Even a complete, valid spec for an unknown VM gives NotFound.
      assertEquals("NotFound", errorType("vAppStartupService updateByVm [\"VirtualMachine:vm-999\", {\"startOrder\":1,"
            + "\"startAction\":\"NONE\",\"stopAction\":\"NONE\",\"startDelaySeconds\":0,\"stopDelaySeconds\":0,\"waitingForGuest\":false}]"));
   }

   /**
    * Calls the internal service by name and returns the Java object; failures come out as the
    * thrown exception, which the assertThrows below rely on.
    */
   private static Object call(String operation, String args) throws Throwable {
      return SharedHost.get().call("VAppInternalService", operation, new JSONArray(args));
   }

   @Test
   void internalServiceWalksTheVAppTree() throws Throwable {
      // getTopLevelVApp climbs from child resgroup-v71 to root resgroup-v70; a plain resource pool
      // gives null and an unknown one throws NotFound.
      assertEquals("VirtualApp:resgroup-v70", call("getTopLevelVApp", "[\"VirtualApp:resgroup-v71\"]"));
      assertNull(call("getTopLevelVApp", "[\"ResourcePool:resgroup-8\"]"));
      assertThrows(NotFound.class, () -> call("getTopLevelVApp", "[\"ResourcePool:resgroup-999\"]"));
      // The location of the child vApp resolves to resource pool resgroup-8.
      assertEquals("ResourcePool:resgroup-8", ((Location) call("getVAppLocation", "[\"VirtualApp:resgroup-v71\"]")).getResourcePoolId());
      // resgroup-v70's children are its one child vApp and no direct VMs; copying into lists gives
      // ordered values to compare.
      VAppChildren children = (VAppChildren) call("getChildrenVApps", "[\"VirtualApp:resgroup-v70\"]");
      assertEquals(List.of("VirtualApp:resgroup-v71"), List.copyOf(children.getvAppIds()));
      assertEquals(List.of(), List.copyOf(children.getVmIds()));
      // getVmsInResourcePool takes a vApp id and lists its VMs in this order.
      assertEquals(List.of("VirtualMachine:vm-51", "VirtualMachine:vm-52"),
            List.copyOf((java.util.Collection<?>) call("getVmsInResourcePool", "[\"VirtualApp:resgroup-v50\"]")));

      // With a null id the spec is built from the given input alone: the description becomes the
      // annotation and DHCP becomes the string dhcpPolicy.
      VAppConfigSpec spec = (VAppConfigSpec) call("constructVAppConfigSpec", "[null, {\"vApp\":{\"description\":\"two tiers\"},"
            + "\"customization\":{\"eulas\":[\"be nice\"],\"ipAssignment\":{\"ipAllocationPolicy\":\"DHCP\",\"ipProtocol\":\"IPV4\"}}}]");
      assertEquals("two tiers", spec.getAnnotation());
      assertArrayEquals(new String[] { "be nice" }, spec.getEula());
      assertEquals("dhcpPolicy", spec.getIpAssignment().getIpAllocationPolicy());
      // An unknown vApp id gives NotFound even with an empty spec.
      assertThrows(NotFound.class, () -> call("constructVAppConfigSpec", "[\"VirtualApp:resgroup-v999\", {}]"));

      // export: the spec of a vApp from its vCenter config
      VAppConfigInfo config;
      // The handle is closed before the spec is built, so constructVAppSpec works only on the
      // config already read.
      try (VcVimHandle handle = SharedHost.get().getContext().getBean(VcVimHandleFactory.class).borrow()) {
         config = handle.getInventory().getVirtualApp(new ManagedObjectReference("VirtualApp", "resgroup-v70")).getVAppConfig();
      }
      // The name comes from the argument, while description and the FIXED policy come from the
      // vApp's config; the result is unwrapped with get.
      VAppTypes.ConfigSpec vAppSpec = SharedHost.get().getContext().getBean(VAppInternalService.class)
            .constructVAppSpec("VirtualApp:resgroup-v70", "lab", config).get();
      assertEquals("lab", vAppSpec.getVApp().getName());
      assertEquals("A vApp with a child vApp", vAppSpec.getVApp().getDescription());
      assertEquals("FIXED", vAppSpec.getCustomization().getIpAssignment().getIpAllocationPolicy().name());
   }
}
