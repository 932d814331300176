// Stand-in for the vAPI binding enumeration base com.vmware.vapi.bindings.ApiEnumeration (written from this project's calls).
package com.vmware.vapi.bindings;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class ApiEnumeration<E extends ApiEnumeration<E>> implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String name;

   protected ApiEnumeration(String name) {
      this.name = name;
   }

   public String name() {
      return name;
   }

   protected <V extends Enum<V>> V _enumValue(Class<V> values, V unknown) {
      for (V v : values.getEnumConstants()) {
         if (v.name().equals(name)) {
            return v;
         }
      }
      return unknown;
   }

   protected static <E extends ApiEnumeration<E>> E _lookup(Class<E> type, String name) {
      try {
         Field f = type.getField(name);
         if (Modifier.isStatic(f.getModifiers()) && type.isAssignableFrom(f.getType())) {
            return type.cast(f.get(null));
         }
      } catch (NoSuchFieldException e) {
         // not a constant: an unknown value
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
      try {
         Constructor<E> ctor = type.getDeclaredConstructor(String.class);
         ctor.setAccessible(true);
         return ctor.newInstance(name);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String toString() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      return o != null && o.getClass() == getClass() && name.equals(((ApiEnumeration<?>) o).name);
   }

   @Override
   public int hashCode() {
      return getClass().hashCode() * 31 + name.hashCode();
   }
}
