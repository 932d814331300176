package com.vmware.vdcs.vm.activities;

import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vdcs.storagefabric.api.StorageVirtualMachineService;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.vm.PolicyBasedVmInfo;
import com.vmware.vdcs.vm.VmUtils;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;

import java.net.URI;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An activity that returns the VM's ConfigInfo together with
 * its policy-based ProfileConfigInfo
 */
@TransientActivity
public class GetPolicyBasedVmInfoActivity extends SimpleActivity<PolicyBasedVmInfo> {

   private static final GetPolicyBasedVmInfoActivity PHASES =
         Phases.of(GetPolicyBasedVmInfoActivity.class);

   /**
    * Despite the name, this future holds the ProfileConfigInfo.
    */
   private static final String GET_VM_CONFIG_INFO_FUTURE = "getVmConfigInfo";

   @Autowired
   private StorageVirtualMachineService storageVmService;

   private boolean isVmLocal;

   private ConfigInfo configInfo;

   private ProfileConfigInfo profileInfo;

   public GetPolicyBasedVmInfoActivity() {
      super();
   }

   /**
    * Create a new GetPolicyBasedVmInfoActivity for a local VM, fetching both its
    * ConfigInfo and its profile info.
    *
    * @param vmId the VM id
    */
   public GetPolicyBasedVmInfoActivity(URI vmId) {
      // Treated as local with no config, so both the profile and the config are fetched.
      this(vmId, null, true);
   }

   /**
    * Create a new GetPolicyBasedVmInfoActivity that pairs the supplied ConfigInfo
    * with the VM's ProfileConfigInfo. The profile info is only fetched if the VM is local.
    *
    * @param vmId the VM id
    * @param configInfo the VM config info, or null to fetch it for a local VM
    * @param isVmLocal whether the VM is local
    */
   public GetPolicyBasedVmInfoActivity(URI vmId, ConfigInfo configInfo, boolean isVmLocal) {
      super(ActivityUtils.newHandle(), vmId);
      this.configInfo = configInfo;
      this.isVmLocal = isVmLocal;
   }

   public Phase phaseBegin() {
      // For a non-local VM nothing is fetched and profileInfo stays null.
      if (isVmLocal) {
         // fetch the storage profile info of the local VM
         final URI vmUri = getEntityIdAsUri();
         Future<ProfileConfigInfo> future = storageVmService.getProfileConfigInfo(vmUri);
         registerFuture(GET_VM_CONFIG_INFO_FUTURE, future);
         return PHASES.phaseGetVmProfileInfoResult();
      }
      return PHASES.phaseGetVmInfoComplete();
   }

   public Phase phaseGetVmProfileInfoResult() {
      profileInfo = getUncheckedFutureResult(GET_VM_CONFIG_INFO_FUTURE);
      return PHASES.phaseGetVmInfoComplete();
   }

   public Phase phaseGetVmInfoComplete() {
      final URI vmUri = getEntityIdAsUri();
      // A non-local VM with no supplied config yields a result whose config is null.
      if ((configInfo == null) && isVmLocal) {
         // fetch the config of a local VM if it was not supplied
         VirtualMachine vm = VmUtils.getVirtualMachine(vmUri);
         configInfo = vm.getConfig();
      }
      PolicyBasedVmInfo vmInfo = new PolicyBasedVmInfo(configInfo, profileInfo);
      getLogger().trace("returning policyBasedVmInfo for vm {0}: {1}", vmUri, vmInfo);
      return finish(vmInfo);
   }
}
