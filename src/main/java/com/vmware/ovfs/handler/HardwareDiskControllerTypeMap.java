/*
 * Stores values keyed on a disk controller type and subtype pair, with a reverse search from value
 * to key. Each call wraps its two arguments in a fresh ImmutablePair, which compares by both
 * elements, so lookups match by equality and a null subtype is a valid part of a key. The reverse
 * methods scan entries in HashMap order and return the first match. When several keys share a
 * value, as in the prefix table, which key comes back is unspecified.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

class HardwareDiskControllerTypeMap<V> {

   private final Map<Pair<DiskControllerType, DiskControllerSubType>, V> map = new HashMap<>();

   private Pair<DiskControllerType, DiskControllerSubType> createKey(DiskControllerType type,
                                                                     DiskControllerSubType
                                                                        subType) {
      Pair<DiskControllerType, DiskControllerSubType> key =
         new ImmutablePair<>(type, subType);
      return key;
   }

   public void put(DiskControllerType type, DiskControllerSubType subType, V value) {
      Pair<DiskControllerType, DiskControllerSubType> key = createKey(type, subType);
      // A repeated type and subtype pair replaces the earlier value.
      map.put(key, value);
   }

   public boolean containsKey(DiskControllerType type, DiskControllerSubType subType) {
      Pair<DiskControllerType, DiskControllerSubType> key = createKey(type, subType);
      return map.containsKey(key);
   }

   public V get(DiskControllerType type, DiskControllerSubType subType) {
      Pair<DiskControllerType, DiskControllerSubType> key = createKey(type, subType);
      return map.get(key);
   }

   public boolean containsValue(V value) {
      return map.containsValue(value);
   }

   private Pair<DiskControllerType, DiskControllerSubType> getKey(V value) {
      Set<Map.Entry<Pair<DiskControllerType, DiskControllerSubType>, V>> entrySet =
         this.map.entrySet();
      for (Map.Entry<Pair<DiskControllerType, DiskControllerSubType>, V> entry : entrySet) {
         V curValue = entry.getValue();
         if (ObjectUtils.equals(value, curValue)) {
            return entry.getKey();
         }
      }
      // Null means no entry holds the value.
      return null;
   }

   public DiskControllerType getTypeKey(V value) {
      Pair<DiskControllerType, DiskControllerSubType> key = getKey(value);
      if (key != null) {
         return key.getLeft();
      }
      // Also reached for a value no entry holds; no stored key here has a null type, so null means
      // a miss.
      return null;
   }

   public DiskControllerSubType getSubTypeKey(V value) {
      Pair<DiskControllerType, DiskControllerSubType> key = getKey(value);
      if (key != null) {
         // A found key with a null subtype also returns null, so callers check containsValue first
         // to tell that apart from a miss.
         return key.getRight();
      }
      return null;
   }
}
