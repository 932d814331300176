/*
 * Declares an asynchronous internal VM service: one call looks up a VM by its UUID, and the other
 * builds a placement spec from a VM spec, its vim ConfigInfo and a cluster URI. Both results come
 * back as Futures.
 */
package com.vmware.vdcs.vm.api;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;

import java.net.URI;
import java.util.concurrent.Future;

public interface VirtualMachineServiceInternal
{
   Future<Structure> get(String vmUuid)
      throws NotFound;

   Future<VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec> getVimPlacementSpec(
         VirtualMachineSpec vmSpec, ConfigInfo vmConfig, URI cluster)
      throws NotAllowedInCurrentState;
}
