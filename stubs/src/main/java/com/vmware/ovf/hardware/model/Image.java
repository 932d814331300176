// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Image (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import java.io.Serializable;

public class Image implements Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
   private long size = -1;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public long getSize() {
      return size;
   }

   public void setSize(long size) {
      this.size = size;
   }
}
