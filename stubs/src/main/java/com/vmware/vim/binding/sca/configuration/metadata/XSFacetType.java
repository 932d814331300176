// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.sca.configuration.metadata.XSFacetType (written from this project's calls).
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.DataObject;

public interface XSFacetType extends DataObject {
   enum XSFacetTypeChoice { MININCLUSIVE, MAXINCLUSIVE }
}
