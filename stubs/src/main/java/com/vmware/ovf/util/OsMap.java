// Stand-in for the OVF library's com.vmware.ovf.util.OsMap: vim guest id to CIM OS type (a small table).
package com.vmware.ovf.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OsMap {
   /** vim guest id to CIM_OperatingSystem OsType (DMTF values). */
   private static final Map<String, Integer> VIM_TO_CIM = new LinkedHashMap<>();
   static {
      VIM_TO_CIM.put("otherGuest", 1);
      VIM_TO_CIM.put("otherLinuxGuest", 36);
      VIM_TO_CIM.put("otherLinux64Guest", 101);
      VIM_TO_CIM.put("otherGuest64", 102);
   }

   private OsMap() {
   }

   public static CimVersionInfo getCimOsTypeFromVim(String vimGuestId) {
      String id = vimGuestId == null ? "otherGuest" : vimGuestId;
      Integer cim = VIM_TO_CIM.get(id);
      if (cim == null) {
         String l = id.toLowerCase();
         boolean is64 = l.contains("64");
         boolean linux = l.contains("linux") || l.contains("rhel") || l.contains("centos") || l.contains("ubuntu")
               || l.contains("debian") || l.contains("sles") || l.contains("photon");
         cim = linux ? (is64 ? 101 : 36) : (is64 ? 102 : 1);
      }
      return new CimVersionInfo(cim, null);
   }

   /** The vim guest id of a CIM OS type, or null when the table has none. */
   public static String getVimFromCimOsType(int cimId) {
      for (Map.Entry<String, Integer> e : VIM_TO_CIM.entrySet()) {
         if (e.getValue() == cimId) {
            return e.getKey();
         }
      }
      return null;
   }

   public static class CimVersionInfo {
      private final int id;
      private final String version;

      public CimVersionInfo(int id, String version) {
         this.id = id;
         this.version = version;
      }

      public int getId() {
         return id;
      }

      public String getVersion() {
         return version;
      }
   }
}
