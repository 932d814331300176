/*
 * Exercises the OVF library item service through the shared host's command line. item finds a
 * seeded item's id by name, filter and deploy then run against one fixed resource pool target, and
 * the deployed VM or vApp is read back through the virtual machine service or a borrowed inventory
 * handle. Every helper builds its command by string concatenation, so each argument it splices in
 * raw must already be a valid JSON fragment, as TARGET and the spec strings are.
 */
package com.vmware.ovfs.impl;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.vmware.vapi.host.SharedHost;
import com.vmware.vapi.host.VapiHost;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

/** Filter and deploy of the OVF items that the start seeds into the library (a VM, a vApp of two VMs). */
class OvfLibraryItemDeployTest {
   /**
    * Target spliced raw into the deploy and filter arguments as a JSON object; the refusal test
    * swaps in an unknown pool id here to get NotFound.
    */
   private static final String TARGET = "{\"resource_pool_id\":\"ResourcePool:resgroup-8\"}";

   /** The id of the seeded library item of this name. */
   static String item(String name) {
      // Only the library whose name equals VapiHost.LIBRARY is searched; same-named items in other
      // libraries are ignored.
      JSONArray libraries = run("contentLibraryStub listLibraries []").getJSONArray("result");
      for (int i = 0; i < libraries.length(); i++) {
         if (libraries.getJSONObject(i).getString("name").equals(VapiHost.LIBRARY)) {
            String library = libraries.getJSONObject(i).getString("id");
            // The library id is quoted into a one-element JSON array, so an id holding a quote
            // character would break the command.
            JSONArray items = run("contentLibraryStub listItems [\"" + library + "\"]").getJSONArray("result");
            for (int j = 0; j < items.length(); j++) {
               if (items.getJSONObject(j).getString("name").equals(name)) {
                  // The first item with a matching name wins; later duplicates are never reached.
                  return items.getJSONObject(j).getString("id");
               }
            }
         }
      }
      // Reached when either the library or the item is absent, failing the calling test instead of
      // returning null.
      throw new AssertionError("no library item " + name);
   }

   /** The names of the VMs of a vApp in the stand-in vCenter, in their start order. */
   static List<String> vAppVms(String vAppId) throws Exception {
      EntityConfigInfo[] entities;
      // try-with-resources closes the borrowed handle before the virtual machine service calls
      // below run, so it is not held across them.
      try (VcVimHandle handle = SharedHost.get().getContext().getBean(VcVimHandleFactory.class).borrow()) {
         // The vApp id string is turned into a managed object reference; each entity config
         // entry's key is a VM reference.
         entities = handle.getInventory().getVirtualApp(IdUtils.getMoRef(vAppId)).getVAppConfig().getEntityConfig();
      }
      // Sorting by start order makes the names follow the boot sequence: entries with orders 2 and
      // 1 come out order-1 first.
      Arrays.sort(entities, Comparator.comparing(EntityConfigInfo::getStartOrder));
      List<String> names = new ArrayList<>();
      for (EntityConfigInfo entity : entities) {
         // Each key value gets a VirtualMachine: prefix to form the id the service accepts, so a
         // non-VM entity would fail the result assertion.
         names.add(result("virtualMachineService get [\"VirtualMachine:" + entity.getKey().getValue() + "\"]")
               .getJSONObject("vm").getString("name"));
      }
      return names;
   }

   /** The result of a command that must succeed. */
   static JSONObject result(String command) {
      JSONObject answer = run(command);
      // An answer carrying an error object instead of result fails here, with the command and the
      // full answer in the message.
      assertTrue(answer.has("result"), command + " -> " + answer);
      return answer.getJSONObject("result");
   }

   /**
    * token is spliced unquoted, so callers pass the JSON literal null or an already quoted string;
    * item is quoted here, while target and spec must be JSON objects.
    */
   private static JSONObject deploy(String token, String item, String target, String spec) {
      return run("ovfLibraryItemService deploy [" + token + ", \"" + item + "\", " + target + ", " + spec + "]");
   }

   @Test
   void filterSummarisesTheItemsDescriptor() {
      // filter takes only the item and the target; its summary lists the descriptor's networks,
      // EULAs and additional parameters.
      JSONObject summary = run("ovfLibraryItemService filter [\"" + item("web-vm") + "\", " + TARGET + "]")
            .getJSONObject("result");
      assertEquals("web-vm", summary.getString("name"));
      assertEquals(List.of("VM Network"), summary.getJSONArray("networks").toList());
      assertTrue(summary.getJSONArray("eulas").isEmpty());
      assertEquals("SizeParams", summary.getJSONArray("additional_params").getJSONObject(0).getString("type"));
      // The vApp item is filtered as well, checking only that its name comes back.
      assertEquals("two-vm-vapp", run("ovfLibraryItemService filter [\"" + item("two-vm-vapp") + "\", " + TARGET + "]")
            .getJSONObject("result").getString("name"));
   }

   @Test
   void deployMakesTheVmOnTheMappedNetwork() {
      // The networkMappings entry maps the descriptor's VM Network onto network-14, which the NIC
      // connection check below expects.
      JSONObject result = deploy("null", item("web-vm"), TARGET, "{\"name\":\"web-deployed\",\"acceptAllEULA\":true,"
            + "\"networkMappings\":{\"VM Network\":\"Network:network-14\"}}").getJSONObject("result");
      assertTrue(result.getBoolean("succeeded"), result.toString());
      assertEquals("VirtualMachine", result.getJSONObject("resource_id").getString("type"));
      // The returned resource id is fed straight back to the virtual machine service to inspect
      // the created VM.
      JSONObject vm = result("virtualMachineService get [\"" + result.getJSONObject("resource_id").getString("id")
            + "\"]");
      assertEquals("web-deployed", vm.getJSONObject("vm").getString("name"));
      assertEquals(1, vm.getJSONObject("vm_compute").getInt("num_cpus"));
      assertEquals(512, vm.getJSONObject("vm_compute").getInt("memory"));
      // 1L << 30 is 1073741824 bytes, one GiB, expected on disk scsi0:0.
      assertEquals(1L << 30, vm.getJSONObject("vm_storage").getJSONObject("disks").getJSONObject("scsi0:0")
            .getLong("capacity"));
      assertEquals("Network:network-14", vm.getJSONObject("vm_networking").getJSONObject("nics")
            .getJSONObject("ethernet0").getString("connection"));
   }

   @Test
   void deployMakesTheVAppWithItsVmsInStartOrder() throws Exception {
      JSONObject result = deploy("null", item("two-vm-vapp"), TARGET,
            "{\"name\":\"vapp-deployed\",\"acceptAllEULA\":true}").getJSONObject("result");
      assertTrue(result.getBoolean("succeeded"), result.toString());
      assertEquals("VirtualApp", result.getJSONObject("resource_id").getString("type"));
      // vm1 before vm2 is what vAppVms yields once sorted by start order.
      assertEquals(List.of("vm1", "vm2"), vAppVms(result.getJSONObject("resource_id").getString("id")));
   }

   @Test
   void badTokensPoolsAndItemsAreRefused() {
      String spec = "{\"name\":\"refused\",\"acceptAllEULA\":true}";
      // A quoted token that is not in UUID form is refused as InvalidArgument.
      assertEquals("InvalidArgument", deploy("\"not-a-uuid\"", item("web-vm"), TARGET, spec)
            .getJSONObject("error").getString("type"));
      // resgroup-999 names no pool, so the deploy answers NotFound.
      assertEquals("NotFound", deploy("null", item("web-vm"), "{\"resource_pool_id\":\"ResourcePool:resgroup-999\"}",
            spec).getJSONObject("error").getString("type"));
      // A well-formed id that matches no library item also answers NotFound.
      assertEquals("NotFound", deploy("null", "00000000-0000-4000-8000-00000000beef", TARGET, spec)
            .getJSONObject("error").getString("type"));
   }
}
