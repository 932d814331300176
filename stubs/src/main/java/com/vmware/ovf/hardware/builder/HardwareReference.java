// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.HardwareReference (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import com.vmware.ovf.hardware.model.HardwareBase;

/** Points at the very entity that was added to the Hardware. */
public class HardwareReference<T extends HardwareBase> {
   private final T entity;

   public HardwareReference(T entity) {
      this.entity = entity;
   }

   public T getEntity() {
      return entity;
   }
}
