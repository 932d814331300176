package com.vmware.ovfs.util;

import com.vmware.ovfs.handler.DeviceIdComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceIdCompareUtil {

   /**
    * Method sorts the keys of a map in the according familly (IDE, SCSI, ...)
    * and index order (0, 1, ...) and returns a list of values according to
    * this order.
    *
    * @param map The map to be sorted.
    * @return A list of values which are sorted by the key order.
    */
   public static <T> List<T> getOrderedList(Map<String, T> map) {
      List<String> keys = new ArrayList<String>(map.keySet());
      Collections.sort(keys, DeviceIdComparator.getInstance());

      List<T> result = new ArrayList<>(map.size());
      for (String key : keys) {
         T value = map.get(key);
         result.add(value);
      }

      return result;
   }

   /**
    * Method sorts the keys of a map in the according familly (IDE, SCSI, ...)
    * and index order (0, 1, ...) and returns the map sorted by the key order.
    *
    * @param map The map to be sorted.
    * @return A map which is sorted by the key order.
    */
   public static <T> Map<String, T> getOrderedMap(Map<String, T> map) {
      Map<String, T> sortedMap = new TreeMap<String, T>(
            DeviceIdComparator.getInstance());
      sortedMap.putAll(map);

      return sortedMap;
   }

}
