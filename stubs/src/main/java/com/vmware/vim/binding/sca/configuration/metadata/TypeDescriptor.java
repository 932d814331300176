// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor (written from this project's calls).
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TypeDescriptor extends DataObjectImpl {
   public String getName() { return _get("name"); }
   public void setName(String v) { _set("name", v); }
   public String getTitle() { return _get("title"); }
   public void setTitle(String v) { _set("title", v); }
   public String getLabel() { return _get("label"); }
   public void setLabel(String v) { _set("label", v); }
   public String getDescription() { return _get("description"); }
   public void setDescription(String v) { _set("description", v); }
   public PropertyDescriptor[] getProperties() { return _get("properties"); }
   public void setProperties(PropertyDescriptor[] v) { _set("properties", v); }
}
