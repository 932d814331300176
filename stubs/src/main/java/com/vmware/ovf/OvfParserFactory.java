// Stand-in for the OVF library's com.vmware.ovf.OvfParserFactory (written from this project's calls).
package com.vmware.ovf;

import java.util.HashMap;
import java.util.Map;

public class OvfParserFactory {
   public static final String IS_PARSER_LAX = "com.vmware.ovf.parser.isParserLax";
   public static final String IS_UNHANDLED_SECTION_LAX = "com.vmware.ovf.parser.isUnhandledSectionLax";

   /** Also holds com.vmware.ovf.parser.forceOvfAttributes: attributes are always read with or without the ovf prefix. */
   private final Map<String, Object> properties = new HashMap<>();

   protected OvfParserFactory() {
   }

   public static OvfParserFactory newInstance() {
      return new OvfParserFactory();
   }

   public void setProperty(String name, Object value) {
      properties.put(name, value);
   }

   private boolean flag(String name, boolean dflt) {
      Object v = properties.get(name);
      return v == null ? dflt : Boolean.parseBoolean(String.valueOf(v));
   }

   public OvfParser newOvfParser() {
      return new OvfParser(flag(IS_PARSER_LAX, false), flag(IS_UNHANDLED_SECTION_LAX, false));
   }
}
