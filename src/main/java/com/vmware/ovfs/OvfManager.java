package com.vmware.ovfs;

import com.vmware.ovf.MsgBundle;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.OvfConsumer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * API for creating and consuming an OVF Descriptor
 */
public interface OvfManager {

   /**
    * Create a {@link VAppTree} for exporting the given source.
    *
    * @param sourceInfo the export source
    * @param target the export target type
    * @return the created {@link VAppTree}
    */
   Future<VAppTree> createVAppTreeForExport(
         final ExportSessionTypes.SourceInfo sourceInfo, final ExportSessionTypes.TargetType target);

   /**
    * Create a {@link VAppTree} from an OVF descriptor's content.
    *
    * @param envelope an {@link EnvelopeElement} of the descriptor
    * @param params parameters to the import
    * @param flags flags for the import
    * @param targetInfo the target resource pool and its optional host
    * @param instantiationTaskElement instantiation task element for cancel instantiation request case
    * @return an {@link OvfImportResult}
    */
   Future<OvfImportResult> createVAppTreeForImport(
         EnvelopeElement envelope, List<Structure> params, List<String> flags,
         TargetInfo targetInfo, OvfConsumer.OstNode instantiationTaskElement);

   /**
    * Creates OVF descriptor for given VAppTree and disk file URLs for disks.
    *
    * @param tree VAppTree of vm's to create
    * @param deviceUrls disk file URLs
    * @param flags flags for creation
    */
   CreateOvfDescriptorResult createOvfDescriptor(
         VAppTree tree, HttpNfcLease.DeviceUrl[] deviceUrls, List<String> flags);

   /**
    * Performs 'pre' parsing of the supplied OVF descriptor or URI into an {@link EnvelopeElement}.
    *
    * @param ovfDescriptorOrUri an OVF descriptor or a String representation of a URI to it
    * @param baseName the base name of a descriptor
    * @param flags optional flags
    * @return an {@link OvfResult} containing an {@link EnvelopeElement}
    */
   OvfResult<EnvelopeElement> preParseDescriptor(
         final String ovfDescriptorOrUri, final String baseName, final List<String> flags);

   /**
    * Parses an OVF descriptor into an {@link EnvelopeElement} or extracts an
    * {@link EnvelopeElement} from an OVF package located by URI.
    *
    * @param ovfDescriptorOrUri an OVF descriptor or a String representation of a URI to it
    * @param baseName the base name of a descriptor
    * @param flags optional flags
    * @param localeMsgBundle msg bundle for the current locale
    * @return an {@link OvfResult} containing an {@link EnvelopeElement}
    */
   OvfResult<EnvelopeElement> parseDescriptor(
         final String ovfDescriptorOrUri, final String baseName, final List<String> flags,
         final MsgBundle localeMsgBundle);

   /**
    * Creates a Localized {@link MsgBundle} for the given {@link EnvelopeElement ovf descriptor}.
    *
    * @param envelope the {@link EnvelopeElement}
    * @param params a {@link Map} of name, content pairs
    * @param baseName the base name of a descriptor
    * @return an {@link OvfResult} containing a {@link MsgBundle}
    */
   OvfResult<MsgBundle> createMessageBundle(
         EnvelopeElement envelope, Map<String, byte[]> params, String baseName);

   /**
    * Class to represent OVF descriptor creation result.
    *
    */
   public static class CreateOvfDescriptorResult extends OvfResult<String> {
      /**
       * Carried alongside the inherited String result. It stays null until setTransferItems is
       * called.
       */
      private List<OvfTransferItem> transferItems;

      /**
       * Returns the stored list itself, so callers share it with this result.
       */
      public List<OvfTransferItem> getTransferItems() {
         return transferItems;
      }

      /**
       * The list is stored as given, without a copy. Passing null clears it.
       */
      public void setTransferItems(List<OvfTransferItem> transferItems) {
         this.transferItems = transferItems;
      }
   }

}
