// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.rasd.ItemElement;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.SectionElement;

public class VirtualHardwareSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public VirtualHardwareSectionElement(XNode node) {
      super(node);
   }

   /** A new section with its System (type omitted when null). */
   public static VirtualHardwareSectionElement create(String vsId, String virtualSystemType, Collection<String> transports) {
      XNode n = newSection("VirtualHardwareSection", "Virtual hardware requirements");
      if (transports != null && !transports.isEmpty()) {
         n.set("transport", String.join(" ", transports));
      }
      XNode s = XNode.ovf("System");
      s.add(XNode.VSSD, "vssd", "ElementName", "Virtual Hardware Family");
      s.add(XNode.VSSD, "vssd", "InstanceID", "0");
      s.add(XNode.VSSD, "vssd", "VirtualSystemIdentifier", vsId);
      s.add(XNode.VSSD, "vssd", "VirtualSystemType", virtualSystemType);
      n.add(s);
      return new VirtualHardwareSectionElement(n);
   }

   public Collection<ItemElement> getItems() {
      List<ItemElement> l = new ArrayList<>();
      for (XNode i : node.kids("Item")) {
         l.add(new ItemElement(i));
      }
      return l;
   }

   public void addItem(ItemElement item) {
      node.add(item.getNode());
   }

   public SystemElement getSystem() {
      XNode s = node.child("System");
      return s == null ? null : new SystemElement(s);
   }

   public Collection<Element> getConfig() {
      List<Element> l = new ArrayList<>();
      for (XNode c : node.kids("Config")) {
         if (XNode.VMW.equals(c.name.getNamespaceURI())) {
            l.add(new ConfigElement(c));
         }
      }
      return l;
   }

   public Collection<ExtraConfigElement> getExtraConfig() {
      List<ExtraConfigElement> l = new ArrayList<>();
      for (XNode c : node.kids("ExtraConfig")) {
         l.add(new ExtraConfigElement(c));
      }
      return l;
   }

   public Collection<String> getTransports() {
      String t = node.attr("transport");
      return t == null || t.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(t.trim().split("\\s+"));
   }

   public void addConfig(String key, String value) throws OvfException {
      node.add(keyValue("Config", key, value));
   }

   public void addExtraConfig(String key, String value) throws OvfException {
      node.add(keyValue("ExtraConfig", key, value));
   }

   private static XNode keyValue(String local, String key, String value) {
      XNode c = new XNode(new QName(XNode.VMW, local, "vmw"));
      c.set("required", "false");
      c.setVmw("key", key).setVmw("value", value);
      return c;
   }

   public static class ConfigElement extends Element {
      private static final long serialVersionUID = 1L;

      public ConfigElement(XNode node) {
         super(node);
      }

      public String getKey() {
         return node.vmw("key");
      }

      public String getValue() {
         return node.vmw("value");
      }

      public boolean isRequired() {
         return XNode.bool(node.attr("required"), true);
      }
   }

   public static class ExtraConfigElement extends ConfigElement {
      private static final long serialVersionUID = 1L;

      public ExtraConfigElement(XNode node) {
         super(node);
      }
   }

   public static class SystemElement extends Element {
      private static final long serialVersionUID = 1L;

      public SystemElement(XNode node) {
         super(node);
      }

      public Element getVirtualSystemType() {
         XNode t = node.child("VirtualSystemType");
         return t == null ? null : new Element(t) { private static final long serialVersionUID = 1L; };
      }
   }
}
