// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.sca.configuration.ConfigurationDefinition (written from this project's calls).
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;

public class ConfigurationDefinition extends DataObjectImpl {
   public ConfigurationDefinition() { }
   public ConfigurationDefinition(String name, TypeDescriptor type) {
      _set("name", name);
      _set("type", type);
   }
   public String getName() { return _get("name"); }
   public void setName(String v) { _set("name", v); }
   public TypeDescriptor getType() { return _get("type"); }
   public void setType(TypeDescriptor v) { _set("type", v); }
}
