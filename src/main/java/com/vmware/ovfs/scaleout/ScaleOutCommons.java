/*
 * Shared helpers that map scale-out instance counts onto envelope content.
 * createGroupIdToInstanceCount indexes the requested counts by group ID. createIdToInstanceCount
 * rebuilds group IDs from the current collection path and the scale-out section IDs, then re-keys
 * the counts by the sections' own OVF IDs. getInstanceCount then looks a child up by its OVF ID,
 * and the default is 1.
 */
package com.vmware.ovfs.scaleout;

import com.vmware.ovf.handler.ovf20.ScaleOutSectionElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.util.StringUtil;
import com.vmware.vcenter.ovf.ScaleOutGroup;
import com.vmware.vcenter.ovf.ScaleOutParams;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

class ScaleOutCommons {

   /**
    * Builds the group ID as each normalized collection ID prefixed by "/", then ":" and the
    * section ID. Iterating a Stack goes from bottom to top, so the outermost collection comes
    * first. For example, the path [root, web] with the ID tier gives "/root/web:tier" if
    * normalization leaves those IDs unchanged.
    */
   protected static String getGroupId(Collection<String> vscPath, String id) {
      final StringBuilder sb = new StringBuilder();

      for (final String vscId : vscPath) {
         final String escaped = StringUtil.normalizeEntityName(vscId);
         sb.append("/").append(escaped);
      }

      sb.append(":").append(id);

      return sb.toString();
   }

   protected static Map<String, Long> createGroupIdToInstanceCount(ScaleOutParams scaleOutParams) {
      Map<String, Long> groupIdToInstanceCount;

      // Both a null parameter object and a null group list yield an immutable empty map, so every
      // later lookup misses and every multiplier falls back to 1.
      if (scaleOutParams != null) {
         groupIdToInstanceCount = new HashMap<String, Long>();
         List<ScaleOutGroup> groups = scaleOutParams.getGroups();
         final boolean hasGroups = groups != null;

         if (hasGroups) {
            for (final ScaleOutGroup group : groups) {
               final String groupId = group.getId();
               final Long instanceCount = group.getInstanceCount();
               assert instanceCount != null : "No instance count for " + groupId;
               // If a group ID is repeated, the later group's count replaces the earlier one.
               groupIdToInstanceCount.put(groupId, instanceCount);
            }
         } else {
            groupIdToInstanceCount = Collections.emptyMap();
         }
      } else {
         groupIdToInstanceCount = Collections.emptyMap();
      }
      return groupIdToInstanceCount;
   }

   protected static Map<String, Long> createIdToInstanceCount(
         final VirtualSystemCollectionElement vsc, Stack<String> vscPath,
         Map<String, Long> groupIdToInstanceCount) {
      final Map<String, Long> idToInstanceCount = new HashMap<String, Long>();
      final Collection<ScaleOutSectionElement> scaleOutSections = EnvelopeUtils.getSections(vsc,
            ScaleOutSectionElement.class, false);

      // The result is keyed by the section's OVF ID, which is later matched against child OVF IDs,
      // so a section scales the child that shares its ID.
      for (final ScaleOutSectionElement scaleOutSection : scaleOutSections) {
         final String id = scaleOutSection.getOvfId();
         final String groupId = getGroupId(vscPath, id);
         final Long instanceCount = groupIdToInstanceCount.get(groupId);
         // When assertions are disabled, a missing group stores null here, and getInstanceCount
         // then treats that child as having a count of 1.
         assert instanceCount != null : "No instance count for " + groupId; // sanity
         idToInstanceCount.put(id, instanceCount);
      }

      return idToInstanceCount;
   }

   protected static int getInstanceCount(Map<String, Long> idToInstanceCount, String id) {
      final Long instanceCount = idToInstanceCount.get(id);
      // Children without a scale-out section count once. intValue truncates any Long count that
      // lies outside the int range.
      return (instanceCount != null) ? instanceCount.intValue() : 1;
   }

}
