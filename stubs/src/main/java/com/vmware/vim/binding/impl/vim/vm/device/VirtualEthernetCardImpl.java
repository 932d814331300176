// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.vim.vm.device.VirtualEthernetCardImpl (written from this project's calls).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;

/**
 * Each real backing class declares its own typed property fields, while these stub bodies declare
 * none.
 */
public class VirtualEthernetCardImpl extends DataObjectImpl implements VirtualEthernetCard {
   public static class DistributedVirtualPortBackingInfoImpl extends DataObjectImpl implements VirtualEthernetCard.DistributedVirtualPortBackingInfo { }
   public static class NetworkBackingInfoImpl extends DataObjectImpl implements VirtualEthernetCard.NetworkBackingInfo { }
   public static class OpaqueNetworkBackingInfoImpl extends DataObjectImpl implements VirtualEthernetCard.OpaqueNetworkBackingInfo { }
}
