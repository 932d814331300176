// Stand-in for the OVF library's com.vmware.ovf.util.StringUtil (written from this project's calls).
package com.vmware.ovf.util;

public final class StringUtil {
   private StringUtil() {
   }

   /** Escapes one path segment: % as %25, / as %2f, \ as %5c. */
   public static String normalizeEntityName(String name) {
      if (name == null) {
         return null;
      }
      return name.replace("%", "%25").replace("/", "%2f").replace("\\", "%5c");
   }
}
