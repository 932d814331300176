// Stand-in for the vSphere binding data-object implementation class com.vmware.vim.binding.impl.pbm.capability.CapabilityMetadataImpl (written from this project's calls).
package com.vmware.vim.binding.impl.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;

public class CapabilityMetadataImpl extends DataObjectImpl implements CapabilityMetadata {
   public static class UniqueIdImpl extends DataObjectImpl implements CapabilityMetadata.UniqueId { }
}
