/*
 * Tests the dirty marker DAO both through host commands and by calling the bean directly. Each
 * test instance gets a provider id with a random suffix, and mine filters every query to it, so
 * markers left by other tests or runs in the same database don't change the counts.
 */
package com.vmware.vdcs.ispublishing;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.host.SharedHost;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class HibernateVdcsDirtyMarkerDaoTest {

   private final HibernateVdcsDirtyMarkerDao dao =
         SharedHost.get().getContext().getBean("vdcsDirtyMarkerDao", HibernateVdcsDirtyMarkerDao.class);
   /**
    * JUnit makes a new instance per test method, so each test gets its own random provider.
    */
   private final String provider = "test-" + UUID.randomUUID();

   /**
    * Builds one marker as JSON; markers built here differ only in permissionAssigned.
    */
   private String marker(boolean permissionAssigned) {
      return "{\"_type\":\"com.vmware.vdcs.ispublishing.VdcsDirtyMarkerModel\",\"providerId\":\"" + provider
            + "\",\"resourceId\":\"VirtualMachine:vm-40\",\"bindingClassName\":\"VirtualMachine\","
            + "\"changeType\":\"UPDATE\",\"permissionAssigned\":" + permissionAssigned + ",\"opaqueData\":[1,2,3]}";
   }

   /**
    * Passes 0 as the second argument and keeps only this provider's markers from generations after
    * the given one.
    */
   private List<DirtyMarkerModel> mine(long after) {
      return dao.getDirtyMarkers(after, 0).stream().filter(m -> m.getProviderId().equals(provider))
            .collect(Collectors.toList());
   }

   @Test
   void markersAddedThroughTheHostAreQueriedByGeneration() {
      long before = run("vdcsDirtyMarkerDao getMaxGeneration []").getLong("result");
      run("vdcsDirtyMarkerDao insert [" + marker(false) + "]");
      // insert takes a single marker or, here, a list of two, so three new markers are expected.
      run("vdcsDirtyMarkerDao insert [[" + marker(true) + "," + marker(true) + "]]");
      List<DirtyMarkerModel> markers = mine(before);
      assertEquals(3, markers.size());
      // The first marker's generation keys the opaque data lookup and the validity check.
      long first = markers.get(0).getGenerationNumber();
      assertEquals(new JSONArray("[1,2,3]").toString(),
            run("vdcsDirtyMarkerDao getOpaqueData [" + first + "]").getJSONArray("result").toString());
      assertTrue(run("vdcsDirtyMarkerDao isGenerationValid [" + first + "]").getBoolean("result"));
      // -1 serves as a generation that is reported invalid.
      assertFalse(run("vdcsDirtyMarkerDao isGenerationValid [-1]").getBoolean("result"));
      assertTrue(dao.getMaxGeneration() >= markers.get(2).getGenerationNumber());
      assertTrue(dao.getLatestTimestamp().getTime() >= markers.get(2).getTimestamp().getTime());
   }

   @Test
   void permissionsAreMarkedAndOldAssignedMarkersDeletedInBatches() {
      // Builds 1003 DELETE markers stamped i seconds after the epoch; only i = 0 and i = 1 lack a
      // permission.
      long before = dao.getMaxGeneration();
      List<DirtyMarkerModel> old = new ArrayList<>();
      for (int i = 0; i < 1003; i++) {
         VdcsDirtyMarkerModel m = new VdcsDirtyMarkerModel();
         m.setProviderId(provider);
         m.setResourceId("VirtualMachine:vm-" + i);
         m.setBindingClassName("VirtualMachine");
         m.setChangeType("DELETE");
         m.setTimestamp(new Date(1000L * i));
         m.setPermissionAssigned(i >= 2);
         old.add(m);
      }
      dao.insert(old);
      // Exactly those two need a permission; the first is marked and updated, leaving one
      // unassigned.
      List<DirtyMarkerModel> unassigned = dao.getDirtyMarkersNeedPermission(0).stream()
            .filter(m -> m.getProviderId().equals(provider)).collect(Collectors.toList());
      assertEquals(2, unassigned.size());
      ((VdcsDirtyMarkerModel) unassigned.get(0)).setPermissionAssigned(true);
      dao.update(unassigned.subList(0, 1));

      // Of the markers older than 1002 s only the one still lacking a permission survives, plus i
      // = 1002, which is not older; so 1001 of the 1003 are removed in one call.
      dao.deleteRecordsOlderThanDate(new Date(1000L * 1002));
      List<DirtyMarkerModel> left = mine(before);
      assertEquals(2, left.size());
      assertFalse(left.get(0).isPermissionAssigned());
      assertEquals(new Date(1000L * 1002), left.get(1).getTimestamp());
   }
}
