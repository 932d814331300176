package com.vmware.ovfs.handler.hardware;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Given a set of STs mapped to SGIs, and a set of all PBMs, data-holders, resource-pools or VM references,
 * generate data-holders, resource-pools, or VMs mapped to SGIs. This is done by working bottom up through the provided
 * PBMs etc., looking at the mapping for resources below them, and moving that mapping to their parents.
 */
public class StorageProfileReducer {

   /**
    * Shared by all calls; the class keeps no other state, so reduce can be called from any caller
    * without setup.
    */
   private static final Logger logger = LoggerHelper.getLogger(StorageProfileReducer.class);

   /**
    * Orders lists by length; reduce reverses it so the deepest paths are visited first.
    */
   private static class CollectionSizeComparator implements Comparator<Collection<?>> {

      @Override
      public int compare(Collection<?> o1, Collection<?> o2) {
         // Sizes are never negative, so the subtraction cannot overflow.
         return o1.size() - o2.size();
      }
      public static final CollectionSizeComparator INSTANCE = new CollectionSizeComparator();
   }
   /**
    * A child is exactly one element longer and starts with the parent, e.g. [a] has child [a,b]
    * but not [a,b,c]. This compares every pair, so the cost is quadratic in the number of lists.
    */
   private static <K> Map<List<K>, Collection<List<K>>> mapToChildren(Collection<List<K>> vsAndVscs) {
      // Find the 'children' of each list in the input
      Map<List<K>, Collection<List<K>>> result = new HashMap<>();
      for (List<K> vsOrVscs : vsAndVscs) {
         Collection<List<K>> descendants = new ArrayList<>();
         for (List<K> other : vsAndVscs) {
            if (other.size() == vsOrVscs.size() + 1) {
               // the prefix is the parent
               List<K> prefix = other.subList(0, vsOrVscs.size());
               if (vsOrVscs.equals(prefix)) {
                  descendants.add(other);
               }
            }
         }
         result.put(vsOrVscs, descendants);
      }
      return result;
   }

   /**
    * @param vsToStorageGroupId Maps VS to SGI (interpreted as a string)
    * @param vsAndVscs All VSs and VSCs referenced anywhere
    * @return the mapping with shared child storage groups moved up to their parents
    */
   public static <K> Map<List<K>, String> reduce(Map<List<K>, String> vsToStorageGroupId,
                                                 Collection<List<K>> vsAndVscs) {

      // vsToStorageGroupId may be unmodifiable
      Map<List<K>, String> result = new HashMap<>(vsToStorageGroupId);

      List<List<K>> bottomUp = new ArrayList<>(vsAndVscs);
      // Deepest first, so a parent sees values already moved up from its grandchildren. For
      // example, [a,b,c] and [a,b,d] both "g" move to [a,b]; then [a,b] and [a,e] both "g" move to
      // [a].
      Collections.sort(bottomUp, Collections.reverseOrder(CollectionSizeComparator.INSTANCE));

      Map<List<K>, Collection<List<K>>> hierarchyToChildren = mapToChildren(vsAndVscs);
      for (List<K> vsOrVscs : bottomUp) {
         // Every list in bottomUp is a key here, so this is never null. Leaves have no children
         // and keep their own mapping.
         Collection<List<K>> children = hierarchyToChildren.get(vsOrVscs);
         if (children.isEmpty()) {
            continue;
         }
         // see if the children all have one value in the storage group id
         Set<String> childStorageGroupIds = new HashSet<>();
         for (List<K> child : children) {
            // An unmapped child adds null. A mix of null and one id gives size 2, so nothing
            // moves.
            String forChild = result.get(child);
            childStorageGroupIds.add(forChild);
         }
         if (childStorageGroupIds.size() == 1) {
            String storageGroupId = childStorageGroupIds.iterator().next();
            if (storageGroupId != null) {
               logger.debug("Children in {0} all had storage group {1}", children, storageGroupId);
               // The id is kept only at the highest level that covers all children. The child
               // entries are dropped so they do not repeat it.
               result.put(vsOrVscs, storageGroupId);
               for (List<K> child : children) {
                  result.remove(child);
               }
            } else {
               logger.debug("Children in {0} had no storage groups", children);
            }
         } else {
            logger.debug("Children in {0} had distinct storage groups {1}", children, childStorageGroupIds);
         }
      }

      return result;
   }
}
