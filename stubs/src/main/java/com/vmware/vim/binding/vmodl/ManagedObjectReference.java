// Stand-in for the vSphere binding type com.vmware.vim.binding.vmodl.ManagedObjectReference (written from this project's calls).
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;
import java.util.Objects;

/** Reference to a server object: its type (WSDL name) and its id; equal when both are equal. */
public class ManagedObjectReference implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String type;
   private final String value;

   public ManagedObjectReference(String type, String value) {
      this.type = type;
      this.value = value;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference other = (ManagedObjectReference) o;
      return Objects.equals(type, other.type) && Objects.equals(value, other.value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }

   @Override
   public String toString() {
      return type + ":" + value;
   }
}
