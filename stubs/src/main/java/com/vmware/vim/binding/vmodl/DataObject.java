// Stand-in for the vSphere binding data-object root type (written from this project's calls).
package com.vmware.vim.binding.vmodl;

/** Common root of the data-object interfaces; their accessors read and write named values. */
public interface DataObject {

   default <T> T _get(String name) {
      throw new UnsupportedOperationException(name);
   }

   default void _set(String name, Object value) {
      throw new UnsupportedOperationException(name);
   }

   default int _int(String name) {
      Number v = _get(name);
      return v == null ? 0 : v.intValue();
   }

   default long _long(String name) {
      Number v = _get(name);
      return v == null ? 0L : v.longValue();
   }

   default boolean _bool(String name) {
      Boolean v = _get(name);
      return v != null && v;
   }
}
