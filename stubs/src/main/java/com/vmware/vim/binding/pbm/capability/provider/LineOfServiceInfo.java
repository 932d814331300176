// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo (written from this project's calls).
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.vmodl.DataObject;

public interface LineOfServiceInfo extends DataObject {
   default String getLineOfService() { return _get("lineOfService"); }
   default void setLineOfService(String v) { _set("lineOfService", v); }
   enum LineOfServiceEnum { ENCRYPTION }
}
