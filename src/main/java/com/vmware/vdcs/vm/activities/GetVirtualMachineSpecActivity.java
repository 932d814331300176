/*
 * Builds the VirtualMachineSpec for the VM named by the activity's entity id. validate first
 * checks that the VM exists by looking up its name. phaseBegin runs a GetPolicyBasedVmInfoActivity
 * on the executor and registers its future. phaseEnd takes the ConfigInfo and ProfileConfigInfo
 * from that result. getSpecFromConfigInfo then fills each section of the spec through a hardware,
 * network, storage or VM helper.
 */
package com.vmware.vdcs.vm.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.CustomizationUtils;
import com.vmware.vdcs.util.ExtraSettingsUtils;
import com.vmware.vdcs.vm.DiskUtil;
import com.vmware.vdcs.vm.HardwareUtil;
import com.vmware.vdcs.vm.MessageKeys;
import com.vmware.vdcs.vm.NetworkUtil;
import com.vmware.vdcs.vm.PolicyBasedVmInfo;
import com.vmware.vdcs.vm.UsbUtil;
import com.vmware.vdcs.vm.VmUtils;
import com.vmware.vdcs.vm.hardware.ParallelPortHandler;
import com.vmware.vdcs.vm.hardware.SerialPortHandler;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to populate the virtual machine specification model.
 *<p>
 *Fetches the VM ConfigInfo and profile info through GetPolicyBasedVmInfoActivity, gathers the other
 *VM information and populates the virtual machine specification model.
 *</p>
 */
@TransientActivity
public class GetVirtualMachineSpecActivity extends SimpleActivity<Structure> implements
      SimpleActivityValidator {

   /**
    * Calls on this instance return the next Phase to run and do not run the method at once.
    */
   private static final GetVirtualMachineSpecActivity PHASES =
         Phases.of(GetVirtualMachineSpecActivity.class);

   /**
    * The injected instance is used for the name check and the VM model; the other VmUtils calls
    * are static.
    */
   @Autowired
   private VmUtils vmUtils;

   /**
    * Runs the child activity that fetches config and profile info.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * The name under which phaseBegin registers the child's future and phaseEnd reads it back.
    */
   private static String GET_POLICY_BASED_CONFIG_FUTURE = "getPolicyBasedConfigFuture";

   public GetVirtualMachineSpecActivity() {
      super();
   }

   @Override
   public void validate() {
      final URI vmUri = getEntityIdAsUri();
      try {
         // The name is thrown away; the call only proves the VM exists.
         vmUtils.getVmName(vmUri);
      } catch (ManagedObjectNotFound | IllegalArgumentException e) {
         getLogger().error("VM {0} does not exist.", vmUri);
         // Both a missing managed object and an id that cannot be parsed are reported as vAPI
         // NotFound, carrying the VM's URI.
         throw VapiErrorBuilder.build(NotFound.class,
               MessageKeys.object_not_found, vmUri.toString());
      }
   }

   public GetVirtualMachineSpecActivity(String vmId) {
      super(ActivityUtils.newHandle(), vmId);
   }

   public Phase phaseBegin() {
      URI vmUri = getEntityIdAsUri();
      // The one-argument constructor marks the VM as local, so the child fetches both the
      // ConfigInfo and the storage profile info.
      GetPolicyBasedVmInfoActivity activity = new GetPolicyBasedVmInfoActivity(vmUri);

      ListenableFuture<PolicyBasedVmInfo> future = executor.submit(activity);
      // Registering the future makes the framework wait for the child before phaseEnd reads its
      // result.
      registerFuture(GET_POLICY_BASED_CONFIG_FUTURE, future);

      return PHASES.phaseEnd();
   }

   public Phase phaseEnd() {
      PolicyBasedVmInfo fullVmInfo =
            getUncheckedFutureResult(GET_POLICY_BASED_CONFIG_FUTURE);

      URI vmId = getEntityIdAsUri();
      // The child fills configInfo for a local VM, so it is present here; profile info is only
      // passed on to the storage section.
      ConfigInfo configInfo = fullVmInfo.getConfigInfo();
      ProfileConfigInfo profileConfigInfo = fullVmInfo.getProfileConfigInfo();

      VirtualMachineSpec spec = getSpecFromConfigInfo(
            vmId, configInfo, profileConfigInfo);
      return finish(spec);
   }

   /**
    * configInfo must be non-null, since it is dereferenced for the vApp config. Each section is
    * set independently, so a helper that throws stops the whole spec.
    */
   protected VirtualMachineSpec getSpecFromConfigInfo(
         URI vmId, ConfigInfo configInfo, ProfileConfigInfo profileConfigInfo) {
      VirtualMachineSpec spec = new VirtualMachineSpec();

      // populate bios
      spec.setBios(VmUtils.getVmBios(vmId, configInfo));
      // Set customization settings into the spec
      VmConfigInfo vmConfigInfo = configInfo.getVAppConfig();
      // Customization settings are set only for a VM with vApp config; otherwise that field is
      // left unset.
      if (vmConfigInfo != null) {
         spec.setCustomizationSettings(CustomizationUtils.createVmCustomizationModel(
               IdUtils.toVapiId(vmId), vmConfigInfo));
      }
      // populate extra settings
      spec.setExtraSettings(ExtraSettingsUtils.createExtraSettingsModel(
            IdUtils.toVapiId(vmId), configInfo));
      // populate cdroms
      spec.setCdroms(HardwareUtil.getCdroms(vmId, configInfo));
      // populate floppies
      spec.setFloppies(HardwareUtil.getFloppies(vmId, configInfo));
      // populate parallel ports
      ParallelPortHandler parallelPortHandler = new ParallelPortHandler(configInfo);
      // The parallel and serial port lists are built by handlers made from the same configInfo,
      // not by static helpers.
      spec.setParallelPorts(parallelPortHandler.getParallelPorts());
      // populate serial ports
      SerialPortHandler serialPortHandler = new SerialPortHandler(configInfo);
      spec.setSerialPorts(serialPortHandler.getSerialPorts());
      // populate sound card
      spec.setSoundCard(HardwareUtil.getSoundCard(vmId, configInfo));
      // populate video card
      spec.setVideoCard(HardwareUtil.getVideoCard(configInfo));
      // populate USB controllers
      spec.setUsbControllers(UsbUtil.getUsbControllers(configInfo));
      // populate USB devices
      spec.setUsbDevices(UsbUtil.getUsbDevices(configInfo));
      // populate platform settings
      spec.setPlatformSettings(VmUtils.getPlatformSettings(vmId, configInfo));
      // populate VAPP settings
      spec.setVappVm(VmUtils.getVmVapp(vmId));
      // populate VM settings
      spec.setVm(vmUtils.getVirtualMachineModel(vmId));
      // populate VM compute details
      spec.setVmCompute(VmUtils.createVmCompute(vmId, configInfo));
      // populate VM Networking details
      spec.setVmNetworking(NetworkUtil.createVmNetwork(IdUtils.toVapiId(vmId), configInfo));
      // populate VM storage settings
      spec.setVmStorage(DiskUtil.getVmStorage(vmId, profileConfigInfo, configInfo));

      // The returned spec becomes the activity result, through finish in phaseEnd.
      return spec;
   }
}
