// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.VcenterGuestCustomization (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

/**
 * Specification id, type and xml can be read but not set here, while the real structure has
 * setters for them.
 */
public class VcenterGuestCustomization extends StructBase {
   public String getSpecificationId() { return (String) _get("specification_id"); }
   public VcenterGuestCustomization.Type getType() { return (VcenterGuestCustomization.Type) _get("type"); }
   public String getXml() { return (String) _get("xml"); }
   public static final class Type extends ApiEnumeration<Type> {
      public enum Values { SPECIFICATION, XML, _UNKNOWN }
      public static final Type SPECIFICATION = new Type("SPECIFICATION");
      public static final Type XML = new Type("XML");
      private Type(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Type valueOf(String name) { return _lookup(Type.class, name); }
   }
}
