// Stand-in for vCenter's PropertyCollector: walks traversal specs over the inventory and reads (dotted) property paths.
package com.vmware.vcenter.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

/**
 * Collects, for each filter spec, the start objects and everything their traversal specs reach. It
 * then reads the requested property paths of each found object into one ObjectContent per object,
 * merging the properties when an object is reached more than once.
 */
final class Retriever {

   private final Server server;

   Retriever(Server server) {
      this.server = server;
   }

   /** retrievePropertiesEx: the objects the filters reach and the properties asked of them; null when none. */
   PropertyCollector.RetrieveResult retrieve(PropertyCollector.FilterSpec[] specSet) {
      // All found objects come back in one result with no continuation token, unlike vCenter,
      // which pages results by the retrieve options' maxObjects.
      Map<Mo, PropertyCollector.ObjectContent> contents = new LinkedHashMap<>();
      for (PropertyCollector.FilterSpec spec : specSet) {
         Map<String, PropertyCollector.TraversalSpec> named = new HashMap<>();
         for (PropertyCollector.ObjectSpec objectSpec : spec.getObjectSet()) {
            collectNames(objectSpec.getSelectSet(), named);
         }
         for (PropertyCollector.ObjectSpec objectSpec : spec.getObjectSet()) {
            Mo start = server.inv.get(objectSpec.getObj());
            Set<Mo> found = new LinkedHashSet<>();
            if (!objectSpec._bool("skip")) {
               found.add(start);
            }
            walk(start, objectSpec.getSelectSet(), named, found, new HashSet<>());
            for (Mo mo : found) {
               for (PropertyCollector.PropertySpec propertySpec : spec.getPropSet()) {
                  if (Inventory.isA(mo.type(), propertySpec.getType().getName())) {
                     add(contents, mo, propertySpec);
                  }
               }
            }
         }
      }
      if (contents.isEmpty()) {
         return null;
      }
      PropertyCollector.RetrieveResult result = new PropertyCollector.RetrieveResult();
      result.setObjects(contents.values().toArray(new PropertyCollector.ObjectContent[0]));
      return result;
   }

   private static void collectNames(PropertyCollector.SelectionSpec[] selectSet,
         Map<String, PropertyCollector.TraversalSpec> named) {
      for (PropertyCollector.SelectionSpec selection : selectSet == null ? new PropertyCollector.SelectionSpec[0] : selectSet) {
         if (selection instanceof PropertyCollector.TraversalSpec) {
            PropertyCollector.TraversalSpec traversal = (PropertyCollector.TraversalSpec) selection;
            if (traversal.getName() != null && named.put(traversal.getName(), traversal) == null) {
               collectNames(traversal.getSelectSet(), named);
            } else if (traversal.getName() == null) {
               collectNames(traversal.getSelectSet(), named);
            }
         }
      }
   }

   private void walk(Mo mo, PropertyCollector.SelectionSpec[] selectSet, Map<String, PropertyCollector.TraversalSpec> named,
         Set<Mo> found, Set<String> visited) {
      for (PropertyCollector.SelectionSpec selection : selectSet == null ? new PropertyCollector.SelectionSpec[0] : selectSet) {
         PropertyCollector.TraversalSpec traversal = selection instanceof PropertyCollector.TraversalSpec
               ? (PropertyCollector.TraversalSpec) selection : named.get(selection.getName());
         if (traversal == null) {
            throw new InvalidArgument("No traversal spec named " + selection.getName());
         }
         if (!Inventory.isA(mo.type(), traversal.getType().getName())
               || !visited.add(mo.ref.getValue() + "|" + System.identityHashCode(traversal))) {
            continue;
         }
         for (ManagedObjectReference ref : refs(mo.get(traversal.getPath()))) {
            Mo next = server.inv.find(ref);
            if (next != null) {
               if (!traversal._bool("skip")) {
                  found.add(next);
               }
               walk(next, traversal.getSelectSet(), named, found, visited);
            }
         }
      }
   }

   private static List<ManagedObjectReference> refs(Object value) {
      List<ManagedObjectReference> refs = new ArrayList<>();
      if (value instanceof ManagedObjectReference) {
         refs.add((ManagedObjectReference) value);
      } else if (value instanceof ManagedObjectReference[]) {
         refs.addAll(List.of((ManagedObjectReference[]) value));
      }
      return refs;
   }

   private static void add(Map<Mo, PropertyCollector.ObjectContent> contents, Mo mo, PropertyCollector.PropertySpec spec) {
      PropertyCollector.ObjectContent content = contents.computeIfAbsent(mo, m -> {
         PropertyCollector.ObjectContent c = new PropertyCollector.ObjectContent();
         c.setObj(m.ref);
         c.setPropSet(new DynamicProperty[0]);
         return c;
      });
      List<DynamicProperty> props = new ArrayList<>(List.of(content.getPropSet()));
      Iterable<String> paths = spec._bool("all") ? mo.props.keySet() : List.of(spec.getPathSet() == null ? new String[0] : spec.getPathSet());
      for (String path : paths) {
         Object value = read(mo, path);
         if (value != null && props.stream().noneMatch(p -> p.getName().equals(path))) {
            DynamicProperty prop = new DynamicProperty();
            prop.setName(path);
            prop.setVal(Server.copy(value));
            props.add(prop);
         }
      }
      content.setPropSet(props.toArray(new DynamicProperty[0]));
   }

   /** Reads a property path like "summary.config.product.build" through the nested data objects. */
   static Object read(Mo mo, String path) {
      String[] names = path.split("\\.");
      Object value = mo.get(names[0]);
      for (int i = 1; i < names.length && value != null; i++) {
         value = value instanceof DataObject ? ((DataObject) value)._get(names[i]) : null;
      }
      return value;
   }
}
