/*
 * Checks the export and import flag lists, each flattened to option=message id=default text and
 * compared in order. Also checks the capability answer for this stub server's guid against a wrong
 * id and null.
 */
package com.vmware.ovfs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.vmware.vapi.host.SharedHost;
import com.vmware.vcenter.stub.VcenterStub;

class OvfFlagAndCapabilityTest {

   /** "option=description id=default text" of each flag, in order. */
   private static List<String> flags(JSONArray list) {
      List<String> flags = new ArrayList<>();
      for (int i = 0; i < list.length(); i++) {
         JSONObject description = list.getJSONObject(i).getJSONObject("description");
         flags.add(list.getJSONObject(i).getString("option") + "=" + description.getString("id") + "="
               + description.getString("defaultMessage"));
      }
      return flags;
   }

   @Test
   void flagsOfTheManagerAndTheHandlersWithTheirBundleTexts() {
      // List equality checks order as well, so the export flags must come in exactly this order.
      assertEquals(List.of(
            "PRESERVE_MAC=com.vmware.ovfs.export_flag_preserve_mac=Include the MAC addresses of the network adapters.",
            "EXTRA_CONFIG=com.vmware.ovfs.export_flag_extraconfig=Include the extra configuration of the virtual machines."),
            flags(SharedHost.run("ovfExportFlagService list []").getJSONArray("result")));
      List<String> lax = List.of("LAX=com.vmware.ovfs.import_flag_lax_description=Lax mode: accept an OVF descriptor"
            + " that violates the OVF specification where it can be handled.");
      assertEquals(lax, flags(SharedHost.run("ovfImportFlagService list [\"ResourcePool:resgroup-8\"]").getJSONArray("result")));
      // The import flags are the same whether a resource pool id or null is passed.
      assertEquals(lax, flags(SharedHost.run("ovfImportFlagService list [null]").getJSONArray("result")));
   }

   @Test
   void capabilitiesOnlyForTheServerGuidOfThisVcenter() {
      String guid = SharedHost.get().getContext().getBean(VcenterStub.class).getServerGuid();
      // The guid is upper-cased before the call, so the service must match it without regard to
      // case.
      JSONObject info = SharedHost.run("ovfCapabilityService get [\"" + guid.toUpperCase() + "\"]").getJSONObject("result");
      // For this server, OVA import is reported as available and OVA export as not.
      assertTrue(info.getBoolean("import_ova"));
      assertFalse(info.getBoolean("export_ova"));

      // A string that is not the server guid is refused as InvalidArgument with the
      // invalid_server_id message. Null is also InvalidArgument.
      JSONObject error = SharedHost.run("ovfCapabilityService get [\"1b2c\"]").getJSONObject("error");
      assertEquals("InvalidArgument", error.getString("type"));
      assertEquals("com.vmware.ovfs.invalid_server_id", error.getJSONArray("messages").getJSONObject(0).getString("id"));
      assertEquals("InvalidArgument", SharedHost.run("ovfCapabilityService get [null]").getJSONObject("error").getString("type"));
   }
}
