// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.capability.ConstraintInstance (written from this project's calls).
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ConstraintInstance extends DataObject {
   default PropertyInstance[] getPropertyInstance() { return _get("propertyInstance"); }
   default void setPropertyInstance(PropertyInstance[] v) { _set("propertyInstance", v); }
}
