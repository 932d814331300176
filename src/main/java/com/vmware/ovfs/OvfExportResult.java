package com.vmware.ovfs;

import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.activities.state.OvfTransferItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for OVF export results.
 */
public class OvfExportResult extends OvfResult<EnvelopeElement> implements Serializable {

   private static final long serialVersionUID = 1L;

   private final EnvelopeElement envelope;
   /**
    * Kept in add order and never deduplicated, so merged results append.
    */
   private final List<OvfTransferItem> transferItems;

   public OvfExportResult(final EnvelopeElement envelope) {
      this.envelope = envelope;
      this.transferItems = new ArrayList<>();
   }

   @Override
   public EnvelopeElement getResult() {
      return envelope;
   }

   /**
    * Get the list of TransferItems taking part in the export process.
    *
    * @return TransferItems for the export process
    */
   public List<OvfTransferItem> getTransferItems() {
      // Returns the live list, not a copy. Additions made through it show up in this result.
      return transferItems;
   }

   /**
    * Add an OvfTransferItem to the result.
    */
   public void addTransferItem(final OvfTransferItem transferItem) {
      this.transferItems.add(transferItem);
   }

   /**
    * Add the content of an OvfExportResult object to this object.
    *
    */
   public void addResult(final OvfExportResult result) {
      // The base result is merged first. The other result's transfer items are then appended after
      // this one's, duplicates included.
      super.addResult(result);
      this.transferItems.addAll(result.getTransferItems());
   }
}
