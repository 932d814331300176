/*
 * Read-only holder of the envelope, target info and auxiliary data, all stored as given.
 */
package com.vmware.ovfs;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.activities.state.TargetInfo;

/**
 * Implementation of OvfValidateContext.
 */
public class OvfValidateContextImpl implements OvfValidateContext {
   private static final long serialVersionUID = 1L;

   private final EnvelopeElement envelope;
   private final TargetInfo targetInfo;
   private final OvfAuxiliaryData auxiliaryData;

   /**
    * No argument is checked or copied, so a null argument stays null and each getter returns the
    * same reference it was given.
    */
   public OvfValidateContextImpl(final EnvelopeElement envelope, final TargetInfo targetInfo,
         final OvfAuxiliaryData auxiliaryData) {
      this.envelope = envelope;
      this.targetInfo = targetInfo;
      this.auxiliaryData = auxiliaryData;
   }

   @Override
   public EnvelopeElement getEnvelope() {
      return envelope;
   }

   @Override
   public TargetInfo getTargetInfo() {
      return targetInfo;
   }

   @Override
   public OvfAuxiliaryData getAuxiliaryData() {
      return auxiliaryData;
   }

}
