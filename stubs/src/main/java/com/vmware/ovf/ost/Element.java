// Stand-in for the OVF library's com.vmware.ovf.ost.Element (written from this project's calls).
package com.vmware.ovf.ost;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;

import com.vmware.ovf.impl.XNode;

public abstract class Element implements Serializable {
   private static final long serialVersionUID = 1L;

   protected final XNode node;

   protected Element(XNode node) {
      this.node = node;
   }

   /** The XML node this element reads and writes. */
   public XNode getNode() {
      return node;
   }

   public QName getQName() {
      return node.name;
   }

   public String getTagValue() {
      return node.text;
   }

   public Map<QName, String> getAnyAttributes() {
      return new LinkedHashMap<>(node.attrs);
   }

   public Location getLocation() {
      return node.location();
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[" + node.name.getLocalPart() + " " + node.attrs + "]";
   }

   public abstract static class Builder {
      protected final Map<QName, String> attributes = new LinkedHashMap<>();

      public Builder attribute(QName name, String value) {
         attributes.put(name, value);
         return this;
      }
   }
}
