// Stand-in for the OVF library's com.vmware.ovf.handler.rasd.ItemElement (RASD Item; written from this project's calls).
package com.vmware.ovf.handler.rasd;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.xml.namespace.QName;

import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.Element;

public class ItemElement extends Element {
   private static final long serialVersionUID = 1L;

   public ItemElement(XNode node) {
      super(node);
   }

   /** A new, empty Item. */
   public ItemElement() {
      super(XNode.ovf("Item"));
   }

   public String getElementValue(QName name) {
      for (XNode c : node.children) {
         if (c.name.getLocalPart().equals(name.getLocalPart())
               && (name.getNamespaceURI().isEmpty() || name.getNamespaceURI().equals(c.name.getNamespaceURI()))) {
            return c.text;
         }
      }
      return null;
   }

   /** The value of a rasd: child element, or null. */
   public String get(String local) {
      return node.childText(local);
   }

   /** Adds a rasd: child element when the value is not null. */
   public ItemElement put(String local, Object value) {
      node.add(XNode.RASD, "rasd", local, value);
      return this;
   }

   public int getResourceType() {
      return (int) XNode.num(get("ResourceType"), -1);
   }

   public String getInstanceId() {
      return get("InstanceID");
   }

   /** The ovf:configuration ids; empty means every configuration. */
   public Collection<String> getConfigurations() {
      String c = node.attr("configuration");
      return c == null || c.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(c.trim().split("\\s+"));
   }

   public String getBound() {
      String b = node.attr("bound");
      return b == null ? "normal" : b;
   }
}
