// Stand-in for the common field-map base of the vAPI binding structures (written from this project's calls).
package com.vmware.vapi.bindings;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
      for (Map.Entry<String, Object> field : fields.entrySet()) {
         copy.fields.put(field.getKey(), copyValue(field.getValue()));
      }
      copy.typeName = typeName;
      return target;
   }

   // Values are copied like a data value: nested structures and containers are new, the rest is shared.
   private static Object copyValue(Object value) {
      if (value instanceof StructBase) {
         return ((StructBase) value)._convertTo(((StructBase) value).getClass());
      } else if (value instanceof List) {
         List<Object> list = new ArrayList<>();
         for (Object element : (List<?>) value) {
            list.add(copyValue(element));
         }
         return list;
      } else if (value instanceof Set) {
         Set<Object> set = new LinkedHashSet<>();
         for (Object element : (Set<?>) value) {
            set.add(copyValue(element));
         }
         return set;
      } else if (value instanceof Map) {
         Map<Object, Object> map = new LinkedHashMap<>();
         for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put(entry.getKey(), copyValue(entry.getValue()));
         }
         return map;
      }
      return value;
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
