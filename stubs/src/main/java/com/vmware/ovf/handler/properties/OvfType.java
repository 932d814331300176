// Stand-in for the OVF library's com.vmware.ovf.handler.properties.OvfType (property types; written from this project's calls).
package com.vmware.ovf.handler.properties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A ProductSection property type. vCenter writes it as {@code string(1..10)}, {@code string["a","b"]},
 * {@code int(0..10)}, {@code real}, {@code boolean}, {@code password(..8)}, {@code ip}, {@code ip:network},
 * {@code expression}; OVF as ovf:type plus ovf:qualifiers (MinLen, MaxLen, ValueMap) and vmw:qualifiers (Ip).
 */
public abstract class OvfType<T> implements Serializable {
   private static final long serialVersionUID = 1L;
   private static final Pattern VC = Pattern.compile("(\\w+)(?::(.*))?|(\\w+)\\((\\d*)\\.\\.(\\d*)\\)|(\\w+)\\[(.*)\\]");

   protected String base;
   protected String min;
   protected String max;
   protected final List<String> choices = new ArrayList<>();
   protected String network;

   OvfType(String base) {
      this.base = base;
   }

   public static OvfType<?> fromVcenterType(String type) {
      String t = type == null ? "" : type.trim();
      if (t.startsWith("$")) {
         return new Plain(t);
      }
      Matcher m = VC.matcher(t);
      if (!m.matches()) {
         throw new IllegalArgumentException("Unknown property type: " + type);
      }
      String base = m.group(1) != null ? m.group(1) : m.group(3) != null ? m.group(3) : m.group(6);
      if (!List.of("string", "int", "long", "real", "boolean", "password", "ip", "expression").contains(base)) {
         throw new IllegalArgumentException("Unknown property type: " + type);
      }
      OvfType<?> o = "password".equals(base) ? new OvfPassword() : new Plain(base);
      if (m.group(2) != null) {
         o.network = m.group(2);
      }
      if (m.group(3) != null) {
         o.min = m.group(4).isEmpty() ? null : m.group(4);
         o.max = m.group(5).isEmpty() ? null : m.group(5);
      }
      if (m.group(6) != null) {
         for (String c : m.group(7).split(",")) {
            o.choices.add(c.trim().replaceAll("^\"|\"$", ""));
         }
      }
      return o;
   }

   /** The type of a parsed ovf:Property. */
   public static OvfType<?> fromOvf(String type, String qualifiers, String vmwQualifiers, boolean password) {
      String t = type == null ? "string" : type.trim();
      if (t.startsWith("$")) {
         return new Plain(t);
      }
      OvfType<?> o;
      if (password) {
         o = new OvfPassword();
      } else if (vmwQualifiers != null && vmwQualifiers.trim().startsWith("Ip")) {
         o = new Plain("ip");
         String q = vmwQualifiers.trim();
         o.network = q.contains(":") ? q.substring(q.indexOf(':') + 1) : null;
      } else if (t.startsWith("uint") || t.startsWith("sint") || t.equals("int")) {
         o = new Plain(t.endsWith("64") ? "long" : "int");
      } else if (t.startsWith("real")) {
         o = new Plain("real");
      } else if (t.equals("boolean")) {
         o = new Plain("boolean");
      } else {
         o = new Plain(vmwQualifiers != null && vmwQualifiers.trim().startsWith("Expression") ? "expression" : "string");
      }
      if (qualifiers != null) {
         Matcher m = Pattern.compile("(MinLen|MaxLen)\\((\\d+)\\)|ValueMap\\{(.*?)\\}").matcher(qualifiers);
         while (m.find()) {
            if ("MinLen".equals(m.group(1))) {
               o.min = m.group(2);
            } else if ("MaxLen".equals(m.group(1))) {
               o.max = m.group(2);
            } else {
               for (String c : m.group(3).split(",")) {
                  String v = c.trim().replaceAll("^\"|\"$", "");
                  if (v.contains("..") && !"string".equals(o.base)) {
                     o.min = v.substring(0, v.indexOf("..")).isEmpty() ? null : v.substring(0, v.indexOf(".."));
                     o.max = v.endsWith("..") ? null : v.substring(v.indexOf("..") + 2);
                  } else {
                     o.choices.add(v);
                  }
               }
            }
         }
      }
      return o;
   }

   public String toOvfString() {
      switch (base) {
         case "int": return "sint32";
         case "long": return "sint64";
         case "real": return "real64";
         case "boolean": return "boolean";
         default: return base.startsWith("$") ? base : "string";
      }
   }

   public String getOvfQualifierString() {
      if (!choices.isEmpty()) {
         List<String> q = new ArrayList<>();
         for (String c : choices) {
            q.add("\"" + c + "\"");
         }
         return "ValueMap{" + String.join(",", q) + "}";
      }
      if (min == null && max == null) {
         return null;
      }
      if ("int".equals(base) || "long".equals(base) || "real".equals(base)) {
         return "ValueMap{\"" + (min == null ? "" : min) + ".." + (max == null ? "" : max) + "\"}";
      }
      StringBuilder sb = new StringBuilder();
      if (min != null) {
         sb.append("MinLen(").append(min).append(")");
      }
      if (max != null) {
         sb.append(sb.length() > 0 ? " " : "").append("MaxLen(").append(max).append(")");
      }
      return sb.toString();
   }

   public String getVmwQualifierString() {
      if ("ip".equals(base)) {
         return network == null ? "Ip" : "Ip:" + network;
      }
      return "expression".equals(base) ? "Expression" : null;
   }

   public String toVcenterType() {
      if (!choices.isEmpty()) {
         List<String> q = new ArrayList<>();
         for (String c : choices) {
            q.add("\"" + c + "\"");
         }
         return base + "[" + String.join(",", q) + "]";
      }
      if (min != null || max != null) {
         return base + "(" + (min == null ? "" : min) + ".." + (max == null ? "" : max) + ")";
      }
      return network != null ? base + ":" + network : base;
   }

   public String getVcenterValue(String ovfValue) {
      if (ovfValue == null) {
         return "";
      }
      return "boolean".equals(base) ? String.valueOf(Boolean.parseBoolean(ovfValue.trim())) : ovfValue;
   }

   public String getNetworkName() {
      return network;
   }

   static class Plain extends OvfType<String> {
      private static final long serialVersionUID = 1L;

      Plain(String base) {
         super(base);
      }
   }
}
