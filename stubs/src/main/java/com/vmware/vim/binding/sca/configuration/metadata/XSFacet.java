// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.sca.configuration.metadata.XSFacet (written from this project's calls).
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class XSFacet extends DataObjectImpl {
   public XSFacetType.XSFacetTypeChoice getType() { return _get("type"); }
   public void setType(XSFacetType.XSFacetTypeChoice v) { _set("type", v); }
   public String getValue() { return _get("value"); }
   public void setValue(String v) { _set("value", v); }
}
