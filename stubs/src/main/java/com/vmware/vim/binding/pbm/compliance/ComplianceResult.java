// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.compliance.ComplianceResult (written from this project's calls).
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ComplianceResult extends DataObject {
   enum ComplianceStatus { compliant, nonCompliant, unknown, notApplicable }
}
