// Stand-in for the vAPI binding structure com.vmware.content.library.StorageBacking (written from this project's calls).
package com.vmware.content.library;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class StorageBacking extends StructBase {
   public Type getType() { return (Type) _get("type"); }
   public void setType(Type type) { _set("type", type); }

   public static final class Type extends ApiEnumeration<Type> {
      /**
       * The published vAPI type also defines OTHER; this stub has only DATASTORE.
       */
      public enum Values { DATASTORE, _UNKNOWN }

      public static final Type DATASTORE = new Type("DATASTORE");

      private Type(String name) { super(name); }

      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }

      public static Type valueOf(String name) { return _lookup(Type.class, name); }
   }
}
