// Stand-in for the vCDE utility com.vmware.vsphere.vcde.scm.ScmConfigurationUtil (written from this project's calls).
package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

/** Builders of the configuration metadata data objects. */
public final class ScmConfigurationUtil {

   private ScmConfigurationUtil() {
   }

   /** The descriptor of a simple type, by name. */
   public static TypeDescriptor type(String typeName) {
      TypeDescriptor type = new TypeDescriptor();
      type.setName(typeName);
      return type;
   }

   /** The descriptor of a structured type made of the properties. */
   public static TypeDescriptor type(String title, String label, String description, PropertyDescriptor[] properties) {
      TypeDescriptor type = new TypeDescriptor();
      type.setTitle(title);
      type.setLabel(label);
      type.setDescription(description);
      type.setProperties(properties);
      return type;
   }

   public static XSFacet facet(XSFacetType.XSFacetTypeChoice choice, int value) {
      XSFacet facet = new XSFacet();
      facet.setType(choice);
      facet.setValue(String.valueOf(value));
      return facet;
   }

   /** A flag attribute (value true). */
   public static KeyAnyValue attr(String name) {
      KeyAnyValue attr = new KeyAnyValue();
      attr.setKey(name);
      attr.setValue(Boolean.TRUE);
      return attr;
   }

   public static PropertyDescriptor prop(String name, String title, String description, TypeDescriptor type,
         XSFacet[] facets, boolean required, KeyAnyValue[] attributes) {
      PropertyDescriptor prop = new PropertyDescriptor();
      prop.setName(name);
      prop.setTitle(title);
      prop.setDescription(description);
      prop.setType(type);
      prop.setFacets(facets);
      prop.setRequired(required);
      prop.setAttributes(attributes);
      return prop;
   }
}
