// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.capability.CapabilityMetadata (written from this project's calls).
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

public interface CapabilityMetadata extends DataObject {
   interface UniqueId extends DataObject {
      default String getNamespace() { return _get("namespace"); }
      default void setNamespace(String v) { _set("namespace", v); }
      default String getId() { return _get("id"); }
      default void setId(String v) { _set("id", v); }
   }
}
