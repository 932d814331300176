// Stand-in for the common field-map base of the vAPI binding structures (written from this project's calls).
package com.vmware.vapi.bindings;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.vapi.bindings.convert.ConverterException;

public abstract class StructBase implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private final Map<String, Object> fields = new LinkedHashMap<>();
   private String typeName = typeNameOf(getClass());

   protected Object _get(String field) {
      return fields.get(field);
   }

   protected void _set(String field, Object value) {
      fields.put(field, value);
   }

   public Map<String, Object> _getFields() {
      return fields;
   }

   @Override
   public <T extends Structure> T _convertTo(Class<T> clazz) {
      T target;
      try {
         Constructor<T> ctor = clazz.getDeclaredConstructor();
         ctor.setAccessible(true);
         target = ctor.newInstance();
      } catch (ReflectiveOperationException | RuntimeException e) {
         throw new ConverterException("Cannot convert " + typeName + " to " + clazz.getName(), e);
      }
      if (!(target instanceof StructBase)) {
         throw new ConverterException("Cannot convert " + typeName + " to " + clazz.getName());
      }
      StructBase copy = (StructBase) target;
      copy.fields.putAll(fields);
      copy.typeName = typeName;
      return target;
   }

   @Override
   public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
      return typeName.equals(typeNameOf(clazz));
   }

   @Override
   public String _getCanonicalName() {
      return typeName;
   }

   private static String typeNameOf(Class<?> clazz) {
      String name = clazz.getCanonicalName();
      return name != null ? name : clazz.getName();
   }

   @Override
   public String toString() {
      return typeName + fields;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof StructBase && fields.equals(((StructBase) o).fields);
   }

   @Override
   public int hashCode() {
      return fields.hashCode();
   }
}
