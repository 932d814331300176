// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.OvfMessage (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

/**
 * Only the nested Category enumeration is kept here, while the real structure also has fields with
 * accessors.
 */
public class OvfMessage extends StructBase {
   public static final class Category extends ApiEnumeration<Category> {
      public enum Values { INPUT, SERVER, VALIDATION, _UNKNOWN }
      public static final Category INPUT = new Category("INPUT");
      public static final Category SERVER = new Category("SERVER");
      public static final Category VALIDATION = new Category("VALIDATION");
      private Category(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Category valueOf(String name) { return _lookup(Category.class, name); }
   }
}
