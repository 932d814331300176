/*
 * Holds what an export run needs: the descriptor envelope, the VAppTree, the lease device URLs
 * indexed by key, and a fixed copy of the flags. One map stays mutable, so export steps can record
 * each virtual system's NVRAM file id and later steps can look it up.
 */
package com.vmware.ovfs;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.vim.binding.vim.HttpNfcLease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of OvfExportContext.
 */
public class OvfExportContextImpl implements OvfExportContext {
   private final EnvelopeElement envelope;
   private final VAppTree tree;
   private final Map<String, HttpNfcLease.DeviceUrl> deviceKeyToDeviceUrl;
   private final List<String> flags;
   private final Map<String, String> vsOvfIdToNvramFileIdMap = new HashMap<String, String>();

   public OvfExportContextImpl(final EnvelopeElement envelope, final VAppTree tree,
         final HttpNfcLease.DeviceUrl[] deviceUrls, final List<String> flags) {
      this.envelope = envelope;
      this.tree = tree;
      this.deviceKeyToDeviceUrl = createDeviceUrlMap(deviceUrls);
      // The copy fixes the flags at construction, so later changes to the caller's list have no
      // effect here. A null list throws NullPointerException.
      this.flags = Collections.unmodifiableList(new ArrayList<>(flags));
   }

   /**
    * A null array yields an empty map. If two URLs share a key, the later one in the array
    * replaces the earlier.
    */
   private Map<String, HttpNfcLease.DeviceUrl> createDeviceUrlMap(
         final HttpNfcLease.DeviceUrl[] deviceUrls) {
      final Map<String, HttpNfcLease.DeviceUrl> deviceUrlMap = new HashMap<>();
      if (deviceUrls != null) {
         for (final HttpNfcLease.DeviceUrl deviceUrl : deviceUrls) {
            deviceUrlMap.put(deviceUrl.getKey(), deviceUrl);
         }
      }
      return Collections.unmodifiableMap(deviceUrlMap);
   }

   @Override
   public EnvelopeElement getEnvelope() {
      return envelope;
   }

   @Override
   public VAppTree getTree() {
      return tree;
   }

   public List<String> getFlags() {
      return flags;
   }

   @Override
   public boolean hasExportFlag(final String flag) {
      return flags.contains(flag);
   }

   @Override
   public HttpNfcLease.DeviceUrl getDeviceUrl(final String deviceKey) {
      // Returns null for a key the lease did not supply.
      return deviceKeyToDeviceUrl.get(deviceKey);
   }

   @Override
   public void recordVsOvfIdToNvramFileId(final String vsOvfId, final String nvramFileId) {
      // Recording the same id again overwrites the earlier file id. getNvramFileId returns null
      // for ids never recorded.
      vsOvfIdToNvramFileIdMap.put(vsOvfId, nvramFileId);
   }

   @Override
   public String getNvramFileId(final String vsOvfId) {
      return vsOvfIdToNvramFileIdMap.get(vsOvfId);
   }

}
