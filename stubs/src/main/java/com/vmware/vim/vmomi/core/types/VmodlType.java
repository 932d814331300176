// Stand-in for the vmomi type com.vmware.vim.vmomi.core.types.VmodlType (written from this project's calls).
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.TypeName;

/** A binding type: its Java interface and its WSDL name. */
public class VmodlType {

   private final Class<?> typeClass;
   private final String wsdlName;

   public VmodlType(Class<?> typeClass, String wsdlName) {
      this.typeClass = typeClass;
      this.wsdlName = wsdlName;
   }

   public Class<?> getTypeClass() {
      return typeClass;
   }

   public String getWsdlName() {
      return wsdlName;
   }

   public TypeName getTypeName() {
      return new TypeNameImpl(wsdlName);
   }

   @Override
   public String toString() {
      return wsdlName;
   }
}
