// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.compliance.PolicyStatus (written from this project's calls).
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.vmodl.DataObject;

public interface PolicyStatus extends DataObject {
   default CapabilityInstance getExpectedValue() { return _get("expectedValue"); }
   default void setExpectedValue(CapabilityInstance v) { _set("expectedValue", v); }
}
