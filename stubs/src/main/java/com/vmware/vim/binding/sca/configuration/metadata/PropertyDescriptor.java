// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor (written from this project's calls).
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class PropertyDescriptor extends DataObjectImpl {
   public String getName() { return _get("name"); }
   public void setName(String v) { _set("name", v); }
   public String getTitle() { return _get("title"); }
   public void setTitle(String v) { _set("title", v); }
   public String getDescription() { return _get("description"); }
   public void setDescription(String v) { _set("description", v); }
   public TypeDescriptor getType() { return _get("type"); }
   public void setType(TypeDescriptor v) { _set("type", v); }
   public XSFacet[] getFacets() { return _get("facets"); }
   public void setFacets(XSFacet[] v) { _set("facets", v); }
   public boolean getRequired() { return _bool("required"); }
   public void setRequired(boolean v) { _set("required", v); }
   public KeyAnyValue[] getAttributes() { return _get("attributes"); }
   public void setAttributes(KeyAnyValue[] v) { _set("attributes", v); }
}
