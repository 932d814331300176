package com.vmware.ovfs.params;

/**
 * An {@link OvfParam} with zero or more indices into an OVF list-type
 * property.
 */
class ListOvfParam implements OvfParam {
   /**
    * Text to denote the start of an array index.
    */
   public static final String INDEX_START = "[";

   /**
    * Text to denote the end of an array index.
    */
   public static final String INDEX_END = "]";

   /**
    * Full parameter name.
    */
   private final String name;

   /**
    * Create an OVF list-type property name from constituent parts.
    * @param prefix
    *        Full-qualified prefix of the list-type parameter.
    * @param fields
    *        Fields in the list-type parameter name between selected indices,
    *        if any.  Must be either as many as there are indices, or one more.
    * @param indices
    *        Indices of fields which are arrays.  May be empty if not an array.
    */
   ListOvfParam(String prefix, String[] fields, int[] indices) {
      // Fields must number either indices.length or indices.length+1. For example, 2 indices allow
      // 2 or 3 fields.
      if (fields.length != indices.length && fields.length != indices.length+1) {
         throw new IllegalArgumentException(
            "Got " + indices.length + " indices, so the number of fields must be " +
            indices.length + " or " + (indices.length+1) +
            ", got " + fields.length
         );
      }

      StringBuilder name = new StringBuilder();
      name.append(prefix);
      // Each index is written right after the field at the same position.
      for (int i = 0; i < indices.length; i++) {
         name.append(".");
         String field = fields[i];
         name.append(field);
         int index = indices[i];
         name.append(INDEX_START).append(index).append(INDEX_END);
      }
      // A trailing field has no index. For example, prefix "p", fields {"a","b","c"} and indices
      // {0,2} give "p.a[0].b[2].c". With equal lengths the name ends in "]". With both arrays
      // empty it is just the prefix.
      if (fields.length == indices.length+1) {
         String field = fields[fields.length-1];
         name.append(".").append(field);
      }
      this.name = name.toString();
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public int hashCode() {
      // Hash and equality depend only on the built name, so instances built from the same parts
      // are equal.
      return name.hashCode();
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof ListOvfParam) {
         ListOvfParam that = (ListOvfParam) o;
         return name.equals(that.name);
      }
      return false;
   }

   @Override
   public String toString() {
      return name;
   }
}
