// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.capability.CapabilityInstance (written from this project's calls).
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

public interface CapabilityInstance extends DataObject {
   default CapabilityMetadata.UniqueId getId() { return _get("id"); }
   default void setId(CapabilityMetadata.UniqueId v) { _set("id", v); }
   default ConstraintInstance[] getConstraint() { return _get("constraint"); }
   default void setConstraint(ConstraintInstance[] v) { _set("constraint", v); }
}
