/*
 * Serializable bundle of the inputs an instantiation attempt needs: the import session info and
 * its create spec, the target, the raw descriptor text with its parsed envelope, and auxiliary
 * data. The constructor sets each of the six values once, and a getter returns each unchanged, so
 * steps can hand the whole set along as one argument. Java serialization writes every
 * non-transient field, so each stored value must itself be serializable when the object is
 * written, or a NotSerializableException results.
 */
package com.vmware.ovfs.activities.state;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.OvfAuxiliaryData;
import com.vmware.vcenter.ovf.ImportSessionTypes;

import java.io.Serializable;

public class TryInstantiateInput implements Serializable {

   private static final long serialVersionUID = 1L;
   private final ImportSessionTypes.Info importSession;
   private final ImportSessionTypes.CreateSpec importParams;
   private final TargetInfo targetInfo;
   private final String descriptor;
   private final EnvelopeElement envelope;
   private final OvfAuxiliaryData auxiliaryData;

   public TryInstantiateInput(ImportSessionTypes.Info importSession,
         ImportSessionTypes.CreateSpec importParams,
         TargetInfo targetInfo,
         String descriptor,
         EnvelopeElement envelope,
         OvfAuxiliaryData auxiliaryData) {
      this.importSession = importSession;
      this.importParams = importParams;
      this.targetInfo = targetInfo;
      this.descriptor = descriptor;
      this.envelope = envelope;
      this.auxiliaryData = auxiliaryData;
   }

   public ImportSessionTypes.Info getImportSession() {
      return importSession;
   }

   public ImportSessionTypes.CreateSpec getImportParameters() {
      return importParams;
   }

   public TargetInfo getTargetInfo() {
      return targetInfo;
   }

   public String getDescriptor() {
      return descriptor;
   }

   public EnvelopeElement getEnvelope() {
      return envelope;
   }

   public OvfAuxiliaryData getAuxiliaryData() {
      return auxiliaryData;
   }

}
