/*
 * Exposes virtual machine lookups as activities. Each method wraps its arguments in an activity
 * object and submits it to the shared injected executor. It returns the executor's Future without
 * waiting, so callers get the result from that Future.
 */
package com.vmware.vdcs.vm.impl;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.vm.activities.GetVirtualMachineSpecActivity;
import com.vmware.vdcs.vm.activities.GetVmPlacementActivity;
import com.vmware.vdcs.vm.api.VirtualMachineServiceInternal;
import com.vmware.vdcs.vm.api.VirtualMachineServiceTypesInternal;
import com.vmware.vim.binding.vim.vm.ConfigInfo;

import java.net.URI;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

public class VirtualMachineServiceInternalImpl implements VirtualMachineServiceInternal {
   
   /**
    * Filled by Spring field injection. Both methods dereference it, so the bean must be wired
    * before either is called.
    */
   @Autowired
   protected SimpleActivityExecutor executor;
   
   @Override
   public Future<Structure> get(String vmId) {
      GetVirtualMachineSpecActivity activity = new GetVirtualMachineSpecActivity(vmId);
      return this.executor.submit(activity);
   }
   
   @Override
   public Future<VirtualMachineServiceTypesInternal.VirtualMachinePlacementSpec> getVimPlacementSpec(VirtualMachineSpec vdcsSpec, ConfigInfo configInfo, URI dcUri) {
      // The config info and datacenter URI go into the activity alongside the vDCS spec.
      GetVmPlacementActivity getVmConfigActivity = new GetVmPlacementActivity(vdcsSpec, configInfo, dcUri);
      return this.executor.submit(getVmConfigActivity);
   }
   
}
