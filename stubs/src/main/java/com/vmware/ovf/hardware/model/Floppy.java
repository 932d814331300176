// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Floppy (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import com.vmware.ovf.hardware.FloppyType;

public class Floppy extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private int busNumber = 0;
   private FloppyType type;
   private Image image;
   private Boolean startConnected;

   public int getBusNumber() {
      return busNumber;
   }

   public void setBusNumber(int busNumber) {
      this.busNumber = busNumber;
   }

   public FloppyType getType() {
      return type;
   }

   public void setType(FloppyType type) {
      this.type = type;
   }

   public Image getImage() {
      return image;
   }

   public void setImage(Image image) {
      this.image = image;
   }

   public Boolean getStartConnected() {
      return startConnected;
   }

   public void setStartConnected(Boolean startConnected) {
      this.startConnected = startConnected;
   }
}
