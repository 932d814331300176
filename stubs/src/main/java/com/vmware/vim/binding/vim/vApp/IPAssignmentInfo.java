// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.IPAssignmentInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public interface IPAssignmentInfo extends DataObject {
   default String getIpAllocationPolicy() { return _get("ipAllocationPolicy"); }
   default void setIpAllocationPolicy(String v) { _set("ipAllocationPolicy", v); }
   default String getIpProtocol() { return _get("ipProtocol"); }
   default void setIpProtocol(String v) { _set("ipProtocol", v); }
   default String[] getSupportedAllocationScheme() { return _get("supportedAllocationScheme"); }
   default void setSupportedAllocationScheme(String[] v) { _set("supportedAllocationScheme", v); }
   default String[] getSupportedIpProtocol() { return _get("supportedIpProtocol"); }
   default void setSupportedIpProtocol(String[] v) { _set("supportedIpProtocol", v); }
   enum AllocationSchemes { dhcp, ovfenv }
   enum IpAllocationPolicy { dhcpPolicy, transientPolicy, fixedPolicy, fixedAllocatedPolicy }
   enum Protocols { IPv4, IPv6 }
}
