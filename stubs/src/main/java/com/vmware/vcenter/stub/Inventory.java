// Stand-in for vCenter's inventory: every managed object of the stand-in server, by reference.
package com.vmware.vcenter.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

final class Inventory {

   /** Parent type of each managed-object type that has one (the WSDL type hierarchy). */
   private static final Map<String, String> SUPER_TYPE = Map.of(
         "ClusterComputeResource", "ComputeResource",
         "VirtualApp", "ResourcePool",
         "StoragePod", "Folder",
         "DistributedVirtualPortgroup", "Network");

   private final Map<String, Mo> objects = new LinkedHashMap<>();
   private int nextId = 100;

   static boolean isA(String type, String ancestor) {
      for (String t = type; t != null; t = SUPER_TYPE.get(t)) {
         if (t.equals(ancestor)) {
            return true;
         }
      }
      return "ManagedEntity".equals(ancestor) || "ManagedObject".equals(ancestor);
   }

   synchronized Mo add(String type, String id, String idPrefix) {
      if (id == null) {
         do {
            id = idPrefix + (idPrefix.matches(".*-[a-z]") ? "" : "-") + nextId++;
         } while (objects.containsKey(id));
      }
      if (objects.containsKey(id)) {
         throw new IllegalArgumentException("Duplicate managed object id " + id);
      }
      Mo mo = new Mo(new ManagedObjectReference(type, id));
      objects.put(id, mo);
      return mo;
   }

   /** The object behind a reference (of the same type or a related one); null if there is none. */
   synchronized Mo find(ManagedObjectReference ref) {
      if (ref == null) {
         return null;
      }
      Mo mo = objects.get(ref.getValue());
      if (mo == null || ref.getType() == null) {
         return mo;
      }
      return isA(mo.type(), ref.getType()) || isA(ref.getType(), mo.type()) ? mo : null;
   }

   /** The object behind a reference; throws ManagedObjectNotFound like vCenter when there is none. */
   Mo get(ManagedObjectReference ref) {
      Mo mo = find(ref);
      if (mo == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound("The object '" + ref + "' has already been deleted or has not been completely created");
         fault.setObj(ref);
         throw fault;
      }
      return mo;
   }

   synchronized List<Mo> ofType(String type) {
      List<Mo> result = new ArrayList<>();
      for (Mo mo : objects.values()) {
         if (isA(mo.type(), type)) {
            result.add(mo);
         }
      }
      return result;
   }

   synchronized void remove(ManagedObjectReference ref) {
      objects.remove(ref.getValue());
   }

   /** The compute resource that owns an entity (a resource pool, a vApp, a host or a VM). */
   Mo computeOf(ManagedObjectReference ref) {
      for (Mo mo = find(ref); mo != null; mo = find(parentOf(mo))) {
         if (isA(mo.type(), "ComputeResource")) {
            return mo;
         }
      }
      return null;
   }

   private static ManagedObjectReference parentOf(Mo mo) {
      if ("VirtualMachine".equals(mo.type()) && mo.ref("resourcePool") != null) {
         return mo.ref("resourcePool");
      }
      if (mo.ref("parent") != null) {
         return mo.ref("parent");
      }
      if (mo.ref("parentVApp") != null) {
         return mo.ref("parentVApp");
      }
      return mo.ref("resourcePool") != null && "VirtualMachine".equals(mo.type()) ? mo.ref("resourcePool") : null;
   }

   /** Puts a VM in its folder (if any), its resource pool and its vApp (if any). */
   void placeVm(Mo vm, Mo folder, Mo pool, Mo vapp) {
      if (folder != null) {
         vm.set("parent", folder.ref);
         folder.addRef("childEntity", vm.ref);
      }
      vm.set("resourcePool", pool.ref);
      pool.addRef("vm", vm.ref);
      if (vapp != null) {
         vm.set("parentVApp", vapp.ref);
      }
   }
}
