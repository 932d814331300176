// Stand-in for the vSphere binding data-object implementation base (written from this project's calls).
package com.vmware.vim.binding.impl.vmodl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.vmware.vim.binding.vmodl.DataObject;

/** Holds the values of a data object by property name, with value equality. */
public class DataObjectImpl implements DataObject, Serializable {

   private static final long serialVersionUID = 1L;

   private final Map<String, Object> values = new LinkedHashMap<>();

   @Override
   @SuppressWarnings("unchecked")
   public <T> T _get(String name) {
      return (T) values.get(name);
   }

   @Override
   public void _set(String name, Object value) {
      if (value == null) {
         values.remove(name);
      } else {
         values.put(name, value);
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || o.getClass() != getClass()) {
         return false;
      }
      Map<String, Object> other = ((DataObjectImpl) o).values;
      if (!values.keySet().equals(other.keySet())) {
         return false;
      }
      for (Map.Entry<String, Object> e : values.entrySet()) {
         if (!Objects.deepEquals(e.getValue(), other.get(e.getKey()))) {
            return false;
         }
      }
      return true;
   }

   @Override
   public int hashCode() {
      int h = getClass().hashCode();
      for (Map.Entry<String, Object> e : values.entrySet()) {
         h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] { e.getValue() });
      }
      return h;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
      String sep = "";
      for (Map.Entry<String, Object> e : values.entrySet()) {
         String v = Arrays.deepToString(new Object[] { e.getValue() });
         sb.append(sep).append(e.getKey()).append('=').append(v, 1, v.length() - 1);
         sep = ", ";
      }
      return sb.append('}').toString();
   }
}
