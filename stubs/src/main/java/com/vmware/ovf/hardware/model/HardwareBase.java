// Stand-in for the OVF library's com.vmware.ovf.hardware.model.HardwareBase (written from this project's calls).
package com.vmware.ovf.hardware.model;

import java.io.Serializable;

/** A device of the model; identity (not equals) is what callers key on. */
public abstract class HardwareBase implements Serializable {
   private static final long serialVersionUID = 1L;

   private String instanceId;
   private String elementName;

   /** The RASD InstanceID. */
   public String getInstanceId() {
      return instanceId;
   }

   public void setInstanceId(String instanceId) {
      this.instanceId = instanceId;
   }

   public String getElementName() {
      return elementName;
   }

   public void setElementName(String elementName) {
      this.elementName = elementName;
   }
}
