/*
 * Tests the storage profile service: profiles are created from a map of profile name to datastore
 * names, listed, moved between datastores and deleted, with datastoresOf reading each profile's
 * datastore list back from listDatastores. The first test deletes the profiles it creates at its
 * end; the second expects its create to fail and asserts that spTestC is absent.
 */
package com.vmware.vdcs.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.vmware.vapi.host.SharedHost;

class StorageProfileInternalServiceTest {

   /**
    * Prefixes the service name, so each call gives only the operation and its JSON argument array.
    */
   private static JSONObject run(String operation, String args) {
      return SharedHost.run("storageProfileInternalService " + operation + " " + args);
   }

   private static List<Object> datastoresOf(String profile) {
      JSONObject all = run("listDatastores", "[]").getJSONObject("result");
      // null, not an empty list, marks a profile missing from the listing; an empty list means it
      // exists with no datastores.
      return all.has(profile) ? all.getJSONObject(profile).getJSONArray("datastore_names").toList() : null;
   }

   @Test
   void createListAssignAndDeleteTagBasedProfiles() {
      // datastore names match without regard to case
      assertTrue(run("create", "[{\"spTestA\":{\"datastoreNames\":[\"sharedDs\",\"LOCALDS\"]},"
            + "\"spTestB\":{\"datastoreNames\":[\"localDs\"]}}]").isNull("result"));
      // The listing must hold the pre-existing Gold profile beside the two new ones; A's id is
      // kept to compare with get.
      JSONArray profiles = run("list", "[]").getJSONArray("result");
      List<String> names = new ArrayList<>();
      String idOfA = null;
      for (int i = 0; i < profiles.length(); i++) {
         names.add(profiles.getJSONObject(i).getString("name"));
         if ("spTestA".equals(profiles.getJSONObject(i).getString("name"))) {
            idOfA = profiles.getJSONObject(i).getString("id");
         }
      }
      assertTrue(names.containsAll(List.of("Gold", "spTestA", "spTestB")), names.toString());
      assertEquals(idOfA, run("get", "[\"spTestA\"]").getString("result"));
      // LOCALDS from the create call comes back as localDs, the datastore's own name, in the order
      // given to create.
      assertEquals(List.of("sharedDs", "localDs"), datastoresOf("spTestA"));

      // unassigning one datastore leaves the profile on its others
      assertTrue(run("unassignStorageProfileFromDatastore", "[\"spTestA\", \"localDs\"]").isNull("result"));
      assertEquals(List.of("sharedDs"), datastoresOf("spTestA"));
      assertTrue(run("unassignStorageProfileFromDatastore", "[\"spTestB\", \"localDs\"]").isNull("result"));
      // Removing B's only datastore leaves the profile listed with an empty list rather than
      // absent.
      assertEquals(List.of(), datastoresOf("spTestB"));
      assertTrue(run("assignStorageProfileToDatastore", "[\"spTestB\", \"sharedDs\"]").isNull("result"));
      assertEquals(List.of("sharedDs"), datastoresOf("spTestB"));

      // delete takes one argument, a list of names, hence the doubled brackets; it answers one
      // result per name.
      JSONArray results = run("delete", "[[\"spTestA\", \"spTestB\"]]").getJSONArray("result");
      assertEquals(2, results.length());
      for (int i = 0; i < results.length(); i++) {
         assertTrue(results.getJSONObject(i).getBoolean("success"), results.toString());
      }
      // After delete the profile drops out of listDatastores entirely.
      assertEquals(null, datastoresOf("spTestA"));
      assertEquals("NotFound", run("get", "[\"spTestA\"]").getJSONObject("error").getString("type"));
   }

   @Test
   void unknownDatastoresAndProfilesAreRefused() {
      // Create with an unknown datastore fails, names it in the message, and leaves no profile
      // behind.
      JSONObject error = run("create", "[{\"spTestC\":{\"datastoreNames\":[\"noSuchDs\"]}}]").getJSONObject("error");
      assertTrue(error.getString("message").contains("noSuchDs"), error.toString());
      assertEquals(null, datastoresOf("spTestC"));
      error = run("assignStorageProfileToDatastore", "[\"Gold\", \"noSuchDs\"]").getJSONObject("error");
      assertTrue(error.getString("message").contains("noSuchDs"), error.toString());
      assertEquals("NotFound", run("get", "[\"noSuchProfile\"]").getJSONObject("error").getString("type"));
   }
}
