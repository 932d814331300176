// Stand-in for vCenter's server-side state of one managed object (an entry of the in-memory inventory).
package com.vmware.vcenter.stub;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

final class Mo {

   final ManagedObjectReference ref;
   /** The managed object's properties by name, holding what the binding getters return. */
   final Map<String, Object> props = new ConcurrentHashMap<>();

   Mo(ManagedObjectReference ref) {
      this.ref = ref;
   }

   String type() {
      return ref.getType();
   }

   String name() {
      return (String) props.get("name");
   }

   Object get(String prop) {
      return props.get(prop);
   }

   void set(String prop, Object value) {
      if (value == null) {
         props.remove(prop);
      } else {
         props.put(prop, value);
      }
   }

   ManagedObjectReference ref(String prop) {
      return (ManagedObjectReference) props.get(prop);
   }

   ManagedObjectReference[] refs(String prop) {
      ManagedObjectReference[] refs = (ManagedObjectReference[]) props.get(prop);
      return refs == null ? new ManagedObjectReference[0] : refs;
   }

   synchronized void addRef(String prop, ManagedObjectReference r) {
      ManagedObjectReference[] refs = refs(prop);
      if (!Arrays.asList(refs).contains(r)) {
         refs = Arrays.copyOf(refs, refs.length + 1);
         refs[refs.length - 1] = r;
      }
      props.put(prop, refs);
   }

   synchronized void removeRef(String prop, ManagedObjectReference r) {
      props.put(prop, Arrays.stream(refs(prop)).filter(x -> !x.equals(r)).toArray(ManagedObjectReference[]::new));
   }

   @Override
   public String toString() {
      return ref.getType() + ":" + ref.getValue() + props.keySet();
   }
}
