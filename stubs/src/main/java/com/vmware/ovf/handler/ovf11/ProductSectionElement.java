// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.ProductSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.properties.OvfType;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

public class ProductSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public ProductSectionElement(XNode node) {
      super(node);
   }

   public String getClassName() {
      return node.attr("class");
   }

   public String getInstance() {
      return node.attr("instance");
   }

   private MsgElement msg(String local) {
      XNode c = node.child(local);
      return c == null ? null : new MsgElement(c);
   }

   public MsgElement getProduct() { return msg("Product"); }
   public MsgElement getVendor() { return msg("Vendor"); }
   public MsgElement getVersion() { return msg("Version"); }
   public MsgElement getFullVersion() { return msg("FullVersion"); }
   public MsgElement getProductUrl() { return msg("ProductUrl"); }
   public MsgElement getVendorUrl() { return msg("VendorUrl"); }
   public MsgElement getAppUrl() { return msg("AppUrl"); }

   /** The properties in order; each belongs to the Category element before it. */
   public Iterable<PropertyElement> getProperties() {
      List<PropertyElement> l = new ArrayList<>();
      CategoryElement category = null;
      for (XNode c : node.children) {
         if (c.local().equals("Category")) {
            category = new CategoryElement(c);
         } else if (c.local().equals("Property")) {
            l.add(new PropertyElement(c, category));
         }
      }
      return l;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private String className;
      private String instance;
      private final Map<String, String> texts = new LinkedHashMap<>();
      private final List<Element> body = new ArrayList<>();

      public Builder className(String className) { this.className = className; return this; }
      public Builder instance(String instance) { this.instance = instance; return this; }
      public Builder product(String v) { texts.put("Product", v); return this; }
      public Builder vendor(String v) { texts.put("Vendor", v); return this; }
      public Builder version(String v) { texts.put("Version", v); return this; }
      public Builder fullVersion(String v) { texts.put("FullVersion", v); return this; }
      public Builder productUrl(String v) { texts.put("ProductUrl", v); return this; }
      public Builder vendorUrl(String v) { texts.put("VendorUrl", v); return this; }
      public Builder appUrl(String v) { texts.put("AppUrl", v); return this; }

      public Builder property(PropertyElement property) {
         body.add(property);
         return this;
      }

      public Builder category(CategoryElement category) {
         body.add(category);
         return this;
      }

      public ProductSectionElement build() throws OvfException {
         XNode n = newSection("ProductSection", "Information about the installed software");
         n.set("class", className).set("instance", instance);
         for (String local : Arrays.asList("Product", "Vendor", "Version", "FullVersion", "ProductUrl", "VendorUrl",
               "AppUrl")) {
            if (texts.get(local) != null) {
               n.add(XNode.ovf(local, texts.get(local)));
            }
         }
         for (Element e : body) {
            n.add(e.getNode());
         }
         return new ProductSectionElement(n);
      }
   }

   public static class CategoryElement extends Element {
      private static final long serialVersionUID = 1L;

      public CategoryElement(XNode node) {
         super(node);
      }

      public boolean isUiOptional() {
         return XNode.bool(node.vmw("uioptional"), false);
      }

      public static Builder builder() {
         return new Builder();
      }

      public static class Builder {
         private final XNode n = XNode.ovf("Category");

         public Builder tagValue(String text) {
            n.text = text;
            return this;
         }

         public Builder uiOptional(boolean uiOptional) {
            n.setVmw("uioptional", uiOptional ? "true" : null);
            return this;
         }

         public CategoryElement build() throws OvfException {
            return new CategoryElement(n);
         }
      }
   }

   public static class PropertyElement extends Element {
      private static final long serialVersionUID = 1L;
      private final CategoryElement category;

      public PropertyElement(XNode node, CategoryElement category) {
         super(node);
         this.category = category;
      }

      public String getKey() {
         return node.attr("key");
      }

      public MsgElement getLabel() {
         XNode c = node.child("Label");
         return c == null ? null : new MsgElement(c);
      }

      public MsgElement getDescription() {
         XNode c = node.child("Description");
         return c == null ? null : new MsgElement(c);
      }

      public CategoryElement getCategory() {
         return category;
      }

      public OvfType<?> getOvfType() {
         return OvfType.fromOvf(node.attr("type"), node.attr("qualifiers"), node.vmw("qualifiers"),
               XNode.bool(node.attr("password"), false));
      }

      public String getDefaultValue() {
         return node.attr("value");
      }

      public boolean isUserConfigurable() {
         return XNode.bool(node.attr("userConfigurable"), false);
      }

      public Collection<String> getConfigurations() {
         String c = node.attr("configuration");
         return c == null || c.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(c.trim().split("\\s+"));
      }

      /** Value elements by configuration id ("" for none). */
      public Map<String, ValueElement> getValues() {
         Map<String, ValueElement> m = new LinkedHashMap<>();
         for (XNode v : node.kids("Value")) {
            String c = v.attr("configuration");
            if (c == null || c.trim().isEmpty()) {
               m.put("", new ValueElement(v));
            } else {
               for (String id : c.trim().split("\\s+")) {
                  m.put(id, new ValueElement(v));
               }
            }
         }
         return m;
      }

      public static Builder builder() {
         return new Builder();
      }

      public static class Builder {
         private final XNode n = XNode.ovf("Property");
         private String label;
         private String description;

         public Builder key(String key) { n.set("key", key); return this; }
         public Builder label(String label) { this.label = label; return this; }
         public Builder description(String description) { this.description = description; return this; }
         public Builder defaultValue(String value) { n.set("value", value); return this; }
         public Builder type(String type) { n.set("type", type); return this; }
         public Builder qualifiers(String q) { n.set("qualifiers", q == null || q.isEmpty() ? null : q); return this; }
         public Builder vmwQualifiers(String q) { n.setVmw("qualifiers", q == null || q.isEmpty() ? null : q); return this; }
         public Builder userConfigurable(boolean b) { n.set("userConfigurable", b); return this; }
         public Builder password(boolean b) { n.set("password", b ? "true" : null); return this; }

         public PropertyElement build() throws OvfException {
            if (label != null) {
               n.add(XNode.ovf("Label", label));
            }
            if (description != null) {
               n.add(XNode.ovf("Description", description));
            }
            return new PropertyElement(n, null);
         }
      }

      public static class ValueElement extends Element {
         private static final long serialVersionUID = 1L;

         public ValueElement(XNode node) {
            super(node);
         }

         public String getValue() {
            return node.attr("value");
         }
      }
   }
}
