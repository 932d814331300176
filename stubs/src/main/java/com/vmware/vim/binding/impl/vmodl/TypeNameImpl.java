// Stand-in for the vSphere binding class com.vmware.vim.binding.impl.vmodl.TypeNameImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vmodl;

import java.io.Serializable;
import java.util.Objects;

import com.vmware.vim.binding.vmodl.TypeName;

/** A type name given by its WSDL name. */
public class TypeNameImpl implements TypeName, Serializable {

   private static final long serialVersionUID = 1L;

   private final String name;

   public TypeNameImpl(String name) {
      this.name = name;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getWsdlName() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof TypeNameImpl && Objects.equals(name, ((TypeNameImpl) o).name);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(name);
   }

   @Override
   public String toString() {
      return name;
   }
}
