// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.ImageBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import java.util.function.Consumer;

import com.vmware.ovf.hardware.model.Image;

public class ImageBuilder {
   private final Image image = new Image();
   private final Consumer<Image> target;

   ImageBuilder(Consumer<Image> target) {
      this.target = target;
   }

   /** The file name; it becomes the File href. */
   public void setName(String name) {
      image.setName(name);
   }

   public void setSize(long size) {
      image.setSize(size);
   }

   public void finishAndAdd() {
      target.accept(image);
   }
}
