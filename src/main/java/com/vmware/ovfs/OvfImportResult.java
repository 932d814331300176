/*
 * Collects the outcome of an OVF import: the resulting vApp tree, transfer items keyed by id in a
 * hash map, and an optional OST node created during instantiation. Partial results are folded
 * together with addResult.
 */
package com.vmware.ovfs;

import com.vmware.ovf.OvfResult;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.vim.binding.vim.OvfConsumer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OvfImportResult extends OvfResult<VAppTree> implements Serializable {

   private static final long serialVersionUID = 1L;
   private VAppTree tree;
   private final Map<String, OvfTransferItem> transferItems;
   private OvfConsumer.OstNode instantiationOstNode = null;

   public OvfImportResult() {
      this.transferItems = new HashMap<>();
   }

   public OvfImportResult(VAppTree tree) {
      this.tree = tree;
      this.transferItems = new HashMap<>();
   }

   @Override
   public VAppTree getResult() {
      return tree;
   }

   /**
    * Mappings between the id and the transferItems
    */
   public Map<String, OvfTransferItem> getTransferItems() {
      return transferItems;
   }

   /**
    * OST node created during instantiation.
    */
   public OvfConsumer.OstNode getInstantiationOstNode() {
      return instantiationOstNode;
   }

   public void setInstantiationOstNode(OvfConsumer.OstNode instantiationOstNode) {
      this.instantiationOstNode = instantiationOstNode;
   }

   /**
    * Add an OvfTransferItem to the result.
    */
   public void addTransferItem(final String key, final OvfTransferItem transferItem) {
      this.transferItems.put(key, transferItem);
   }

   /**
    * Add the content of an OvfImportResult object to this object.
    */
   public void addResult(OvfImportResult result) {

      super.addResult(result);

      // The incoming tree always replaces this one, even when it is null (as with a result from
      // the no-argument constructor), so the last merged result wins.
      this.tree = result.getResult();
      // Items whose key is already present are overwritten by the incoming ones.
      this.transferItems.putAll(result.getTransferItems());

      // Unlike the tree, a null node is skipped so that a node set earlier survives.
      if (result.getInstantiationOstNode() != null) {
         this.instantiationOstNode = result.getInstantiationOstNode();
      }

   }

}
