// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema (written from this project's calls).
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.vmodl.DataObject;

public interface CapabilityObjectSchema extends DataObject {
   default CapabilityObjectSchema.NamespaceInfo getNamespaceInfo() { return _get("namespaceInfo"); }
   default void setNamespaceInfo(CapabilityObjectSchema.NamespaceInfo v) { _set("namespaceInfo", v); }
   default LineOfServiceInfo getLineOfService() { return _get("lineOfService"); }
   default void setLineOfService(LineOfServiceInfo v) { _set("lineOfService", v); }
   interface NamespaceInfo extends DataObject {
      default String getNamespace() { return _get("namespace"); }
      default void setNamespace(String v) { _set("namespace", v); }
   }
}
