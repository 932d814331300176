/*
 * A checked exception reporting that scale-out parameters could not be applied to an envelope. It
 * wraps the underlying OvfException as its cause and keeps the envelope and parameters involved,
 * so the caller can inspect them.
 */
package com.vmware.ovfs.scaleout;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.vcenter.ovf.ScaleOutParams;

public class ApplyScaleOutException extends Exception {

   /**
    * The fixed serialVersionUID keeps serialized forms compatible as long as the fields stay the
    * same.
    */
   private static final long serialVersionUID = 8103805386138297341L;

   private final EnvelopeElement envelope;
   private final ScaleOutParams params;

   public ApplyScaleOutException(EnvelopeElement envelope, ScaleOutParams params, OvfException cause) {
      super("Error applying scaleout to envelope", cause);
      this.envelope = envelope;
      this.params = params;
   }

   public EnvelopeElement getEnvelope() {
      return envelope;
   }

   public ScaleOutParams getParams() {
      return params;
   }

}
