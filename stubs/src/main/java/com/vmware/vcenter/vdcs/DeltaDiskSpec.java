// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.DeltaDiskSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.DynamicID;

/**
 * Has getters only, so format and parent_file_id cannot be set through this class.
 */
public class DeltaDiskSpec extends StructBase {
   public DeltaDiskSpec.Format getFormat() { return (DeltaDiskSpec.Format) _get("format"); }
   public DynamicID getParentFileId() { return (DynamicID) _get("parent_file_id"); }
   public static final class Format extends ApiEnumeration<Format> {
      public enum Values { NATIVE, REDOLOG, SE_SPARSE, _UNKNOWN }
      public static final Format NATIVE = new Format("NATIVE");
      public static final Format REDOLOG = new Format("REDOLOG");
      public static final Format SE_SPARSE = new Format("SE_SPARSE");
      private Format(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Format valueOf(String name) { return _lookup(Format.class, name); }
   }
}
