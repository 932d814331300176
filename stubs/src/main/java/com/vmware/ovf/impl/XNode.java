// Internal XML node of the OVF library stand-in: parse/write with StAX (not a project type).
package com.vmware.ovf.impl;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.vmware.ovf.Ovf;

public class XNode implements Serializable {
   private static final long serialVersionUID = 1L;

   public static final String OVF1 = "http://schemas.dmtf.org/ovf/envelope/1";
   public static final String OVF2 = "http://schemas.dmtf.org/ovf/envelope/2";
   public static final String RASD = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_ResourceAllocationSettingData";
   public static final String VSSD = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_VirtualSystemSettingData";
   public static final String VMW = "http://www.vmware.com/schema/ovf";
   public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
   public static final String CIM = "http://schemas.dmtf.org/wbem/wscim/1/common";

   public QName name;
   public final Map<QName, String> attrs = new LinkedHashMap<>();
   public final List<XNode> children = new ArrayList<>();
   public String text;
   /** Text resolved through a message bundle (ovf:msgid), if any. */
   public String localized;
   public String systemId;
   public int line = -1;
   public int col = -1;

   public XNode(QName name) {
      this.name = name;
   }

   /** A node in the OVF namespace of the current {@link Ovf} context. */
   public static XNode ovf(String local) {
      return new XNode(new QName(Ovf.ns(), local));
   }

   public static XNode ovf(String local, String text) {
      XNode n = ovf(local);
      n.text = text;
      return n;
   }

   public static boolean isOvfNs(String ns) {
      return OVF1.equals(ns) || OVF2.equals(ns);
   }

   public String local() {
      return name.getLocalPart();
   }

   /** Attribute in the OVF namespace (or without namespace). */
   public String attr(String local) {
      for (Map.Entry<QName, String> e : attrs.entrySet()) {
         QName q = e.getKey();
         if (q.getLocalPart().equals(local) && (isOvfNs(q.getNamespaceURI()) || q.getNamespaceURI().isEmpty())) {
            return e.getValue();
         }
      }
      return null;
   }

   public String attr(String ns, String local) {
      return attrs.get(new QName(ns, local));
   }

   public String vmw(String local) {
      return attr(VMW, local);
   }

   public XNode set(String local, Object value) {
      attrs.keySet().removeIf(q -> q.getLocalPart().equals(local) && isOvfNs(q.getNamespaceURI()));
      if (value != null) {
         attrs.put(new QName(Ovf.ns(), local, "ovf"), String.valueOf(value));
      }
      return this;
   }

   public XNode setVmw(String local, Object value) {
      attrs.remove(new QName(VMW, local));
      if (value != null) {
         attrs.put(new QName(VMW, local, "vmw"), String.valueOf(value));
      }
      return this;
   }

   public XNode child(String local) {
      for (XNode c : children) {
         if (c.local().equals(local)) {
            return c;
         }
      }
      return null;
   }

   public List<XNode> kids(String local) {
      List<XNode> l = new ArrayList<>();
      for (XNode c : children) {
         if (c.local().equals(local)) {
            l.add(c);
         }
      }
      return l;
   }

   public String childText(String local) {
      XNode c = child(local);
      return c == null ? null : c.text;
   }

   public XNode add(XNode child) {
      children.add(child);
      return this;
   }

   public XNode add(String ns, String prefix, String local, Object text) {
      if (text != null) {
         XNode c = new XNode(new QName(ns, local, prefix));
         c.text = String.valueOf(text);
         children.add(c);
      }
      return this;
   }

   public static boolean bool(String v, boolean dflt) {
      return v == null ? dflt : Boolean.parseBoolean(v.trim()) || "1".equals(v.trim());
   }

   public static long num(String v, long dflt) {
      try {
         return v == null || v.trim().isEmpty() ? dflt : Long.parseLong(v.trim());
      } catch (NumberFormatException e) {
         return dflt;
      }
   }

   /** The id of a reference "ovf:/disk/id" (also "ovf://disk/id", "/disk/id") of the kind, else null. */
   public static String ref(String value, String kind) {
      if (value == null) {
         return null;
      }
      String v = value.trim();
      v = v.startsWith("ovf:") ? v.substring(4) : v;
      v = v.startsWith("//") ? v.substring(1) : v;
      return v.startsWith("/" + kind + "/") ? v.substring(kind.length() + 2) : null;
   }

   /** Multiplier of a programmatic unit such as "byte * 2^20" (also KB/MB/GB/TB); 1 when absent. */
   public static long units(String unit) {
      if (unit == null || unit.trim().isEmpty()) {
         return 1;
      }
      String u = unit.replace(" ", "").toLowerCase();
      switch (u) {
         case "kb": case "kilobytes": return 1L << 10;
         case "mb": case "megabytes": return 1L << 20;
         case "gb": case "gigabytes": return 1L << 30;
         case "tb": case "terabytes": return 1L << 40;
         default:
      }
      long m = 1;
      for (String part : u.split("\\*")) {
         int caret = part.indexOf('^');
         if (caret > 0) {
            m *= (long) Math.pow(Long.parseLong(part.substring(0, caret)), Long.parseLong(part.substring(caret + 1)));
         } else if (!part.isEmpty() && Character.isDigit(part.charAt(0))) {
            m *= Long.parseLong(part);
         }
      }
      return m;
   }

   public Location location() {
      return new Loc(systemId, line, col);
   }

   public static class Loc implements Location, Serializable {
      private static final long serialVersionUID = 1L;
      private final String systemId;
      private final int line;
      private final int col;

      public Loc(String systemId, int line, int col) {
         this.systemId = systemId;
         this.line = line;
         this.col = col;
      }

      @Override public int getLineNumber() { return line; }
      @Override public int getColumnNumber() { return col; }
      @Override public int getCharacterOffset() { return -1; }
      @Override public String getPublicId() { return null; }
      @Override public String getSystemId() { return systemId; }
   }

   // ---- reading

   public static XNode read(Reader reader, String systemId) throws XMLStreamException {
      XMLInputFactory f = XMLInputFactory.newInstance();
      f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
      XMLStreamReader r = systemId == null ? f.createXMLStreamReader(reader) : f.createXMLStreamReader(systemId, reader);
      Deque<XNode> stack = new ArrayDeque<>();
      Deque<StringBuilder> texts = new ArrayDeque<>();
      XNode root = null;
      try {
         while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
               XNode n = new XNode(r.getName());
               Location l = r.getLocation();
               n.systemId = systemId;
               n.line = l.getLineNumber();
               n.col = l.getColumnNumber();
               for (int i = 0; i < r.getAttributeCount(); i++) {
                  n.attrs.put(r.getAttributeName(i), r.getAttributeValue(i));
               }
               if (stack.isEmpty()) {
                  root = n;
               } else {
                  stack.peek().children.add(n);
               }
               stack.push(n);
               texts.push(new StringBuilder());
            } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                  || ev == XMLStreamConstants.SPACE) {
               if (!texts.isEmpty()) {
                  texts.peek().append(r.getText());
               }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
               XNode n = stack.pop();
               String t = texts.pop().toString().trim();
               n.text = n.children.isEmpty() || !t.isEmpty() ? t : null;
            }
         }
      } finally {
         r.close();
      }
      return root;
   }

   // ---- writing

   public static String write(XNode root, String defaultNs, boolean document) {
      try {
         Map<String, String> prefixes = new LinkedHashMap<>();
         collectNamespaces(root, prefixes);
         StringWriter sw = new StringWriter();
         XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
         if (document) {
            w.writeStartDocument("UTF-8", "1.0");
            w.writeCharacters("\n");
         }
         writeNode(w, root, prefixes, defaultNs, 0, true);
         w.writeEndDocument();
         w.close();
         return document ? sw.toString() + "\n" : sw.toString();
      } catch (XMLStreamException e) {
         throw new IllegalStateException(e);
      }
   }

   private static final Map<String, String> WELL_KNOWN = new HashMap<>();
   static {
      WELL_KNOWN.put(OVF1, "ovf");
      WELL_KNOWN.put(OVF2, "ovf");
      WELL_KNOWN.put(RASD, "rasd");
      WELL_KNOWN.put(VSSD, "vssd");
      WELL_KNOWN.put(VMW, "vmw");
      WELL_KNOWN.put(XSI, "xsi");
      WELL_KNOWN.put(CIM, "cim");
   }

   private static void collectNamespaces(XNode n, Map<String, String> prefixes) {
      addNs(n.name, prefixes);
      for (QName q : n.attrs.keySet()) {
         addNs(q, prefixes);
      }
      for (XNode c : n.children) {
         collectNamespaces(c, prefixes);
      }
   }

   private static void addNs(QName q, Map<String, String> prefixes) {
      String ns = q.getNamespaceURI();
      if (ns.isEmpty() || XMLConstants.XML_NS_URI.equals(ns) || prefixes.containsKey(ns)) {
         return;
      }
      String p = WELL_KNOWN.get(ns);
      if (p == null || prefixes.containsValue(p)) {
         p = q.getPrefix();
      }
      if (p.isEmpty() || prefixes.containsValue(p) || p.startsWith("xml")) {
         int i = 1;
         while (prefixes.containsValue("ns" + i)) {
            i++;
         }
         p = "ns" + i;
      }
      prefixes.put(ns, p);
   }

   private static void writeNode(XMLStreamWriter w, XNode n, Map<String, String> prefixes, String defaultNs,
         int depth, boolean root) throws XMLStreamException {
      String ns = n.name.getNamespaceURI();
      boolean empty = n.children.isEmpty() && (n.text == null || n.text.isEmpty());
      String prefix = ns.isEmpty() || ns.equals(defaultNs) ? "" : prefixes.get(ns);
      if (empty) {
         w.writeEmptyElement(prefix, n.local(), ns);
      } else {
         w.writeStartElement(prefix, n.local(), ns);
      }
      if (root) {
         if (defaultNs != null) {
            w.writeDefaultNamespace(defaultNs);
         }
         for (Map.Entry<String, String> e : prefixes.entrySet()) {
            w.writeNamespace(e.getValue(), e.getKey());
         }
      }
      for (Map.Entry<QName, String> a : n.attrs.entrySet()) {
         QName q = a.getKey();
         String ans = q.getNamespaceURI();
         if (ans.isEmpty()) {
            w.writeAttribute(q.getLocalPart(), a.getValue());
         } else if (XMLConstants.XML_NS_URI.equals(ans)) {
            w.writeAttribute("xml", ans, q.getLocalPart(), a.getValue());
         } else {
            w.writeAttribute(prefixes.get(ans), ans, q.getLocalPart(), a.getValue());
         }
      }
      List<XNode> kids = n.children;
      if ("Item".equals(n.local()) || "System".equals(n.local())) {
         kids = new ArrayList<>(kids);
         kids.sort(Comparator.comparing(XNode::local));
      }
      if (kids.isEmpty()) {
         if (n.text != null) {
            w.writeCharacters(n.text);
         }
      } else {
         for (XNode c : kids) {
            w.writeCharacters("\n" + "  ".repeat(depth + 1));
            writeNode(w, c, prefixes, defaultNs, depth + 1, false);
         }
         w.writeCharacters("\n" + "  ".repeat(depth));
      }
      if (!empty) {
         w.writeEndElement();
      }
   }
}
