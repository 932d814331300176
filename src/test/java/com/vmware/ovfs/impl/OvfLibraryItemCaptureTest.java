/*
 * Captures a VM and a vApp into new items of a fresh library through ovfLibraryItemService create.
 * The written files are read back from the content library stub's storage folder under items/<item
 * id>. Refusals are checked for a token that is not a UUID, a malformed library id, and a
 * well-formed library id that is unknown. The capture helper builds each request and picks the
 * target name from the source id.
 */
package com.vmware.ovfs.impl;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.vmware.content.stub.ContentLibraryStub;
import com.vmware.vapi.host.SharedHost;

class OvfLibraryItemCaptureTest {

   @Test
   void aVmAndAVAppAreCapturedIntoNewItems() throws Exception {
      String library = run("contentLibraryStub createLibrary [\"captures\"]").getString("result");
      Path items = SharedHost.get().getContext().getBean(ContentLibraryStub.class).getStorageFolder().resolve("items");

      // The first argument is the JSON string "", an empty client token, which is accepted.
      JSONObject vm = capture("\"\"", "VirtualMachine", "VirtualMachine:vm-40", library).getJSONObject("result");
      assertTrue(vm.getBoolean("succeeded"), vm.toString());
      Path vmItem = items.resolve(vm.getString("ovf_library_item_id"));
      assertTrue(Files.readString(vmItem.resolve("web01-capture.ovf")).contains("<Name>web01-capture</Name>"));
      // Files are named after the capture name, as <name>.ovf and <name>-1.vmdk.
      assertTrue(Files.exists(vmItem.resolve("web01-capture-1.vmdk")));
      // Filtering the new item against a resource pool gives a summary whose name is the capture
      // name.
      JSONObject summary = run("ovfLibraryItemService filter [\"" + vm.getString("ovf_library_item_id")
            + "\", {\"resource_pool_id\":\"ResourcePool:resgroup-8\"}]");
      assertEquals("web01-capture", summary.getJSONObject("result").getString("name"), summary.toString());

      JSONObject vapp = capture("\"\"", "VirtualApp", "VirtualApp:resgroup-v70", library).getJSONObject("result");
      assertTrue(vapp.getBoolean("succeeded"), vapp.toString());
      String ovf = Files.readString(items.resolve(vapp.getString("ovf_library_item_id")).resolve("lab-capture.ovf"));
      // The vApp descriptor must keep the tier collection and the lab-web system under the new
      // name.
      assertTrue(ovf.contains("<Name>lab-capture</Name>") && ovf.contains("<VirtualSystemCollection ovf:id=\"tier\">")
            && ovf.contains("<VirtualSystem ovf:id=\"lab-web\">"), ovf);
   }

   @Test
   void badTokensAndLibrariesAreRefused() {
      String library = run("contentLibraryStub createLibrary [\"refusals\"]").getString("result");
      // A token that is not a UUID is refused as an InvalidArgument error.
      JSONObject token = capture("\"not-a-uuid\"", "VirtualMachine", "VirtualMachine:vm-40", library).getJSONObject("error");
      assertEquals("InvalidArgument", token.getString("type"));
      // A malformed library id is a NotFound error.
      assertEquals("NotFound", capture("\"\"", "VirtualMachine", "VirtualMachine:vm-40", "no-library")
            .getJSONObject("error").getString("type"));
      // A well-formed but unknown library id instead gives a result with succeeded false, whose
      // error list carries a NotFound entry.
      JSONObject unknown = capture("\"\"", "VirtualMachine", "VirtualMachine:vm-40", "00000000-0000-0000-0000-00000000feed")
            .getJSONObject("result");
      assertFalse(unknown.getBoolean("succeeded"));
      assertTrue(unknown.getJSONObject("error").getJSONArray("errors").getJSONObject(0).getString("error")
            .startsWith("com.vmware.vapi.std.errors.NotFound"), unknown.toString());
   }

   private static JSONObject capture(String token, String type, String id, String library) {
      // Ids starting with VirtualMachine get web01-capture, and all others get lab-capture.
      String name = id.startsWith("VirtualMachine") ? "web01-capture" : "lab-capture";
      // The arguments, in order, are the client token, the source as type and id, the target
      // library_id, and a create spec holding the name.
      return run("ovfLibraryItemService create [" + token + ", {\"type\":\"" + type + "\",\"id\":\"" + id + "\"}, "
            + "{\"library_id\":\"" + library + "\"}, {\"name\":\"" + name + "\"}]");
   }
}
