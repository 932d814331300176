/*
 * Holds the two outcomes of a trial instantiation that deploys nothing: the validation result and
 * the instantiated OST node. It is a plain mutable holder, so each field stays null until its
 * setter is called, and the getters return exactly what was last set.
 */
package com.vmware.ovfs.params;

import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vim.binding.vim.OvfConsumer;

import java.io.Serializable;

/**
 * The result of a dry instantiation attempt
 */
public class OvfTryInstantiateResult implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Null until setOvfValidationResult is called.
    */
   private ImportSessionTypes.OvfValidationResult ovfValidationResult;
   /**
    * Null until setInstantiationOstNode is called.
    */
   private OvfConsumer.OstNode instantiationOstNode;

   public ImportSessionTypes.OvfValidationResult getOvfValidationResult() {
      return ovfValidationResult;
   }

   public void setOvfValidationResult(ImportSessionTypes.OvfValidationResult ovfValidationResult) {
      this.ovfValidationResult = ovfValidationResult;
   }

   public OvfConsumer.OstNode getInstantiationOstNode() {
      return instantiationOstNode;
   }

   public void setInstantiationOstNode(OvfConsumer.OstNode instantiationOstNode) {
      this.instantiationOstNode = instantiationOstNode;
   }

}
