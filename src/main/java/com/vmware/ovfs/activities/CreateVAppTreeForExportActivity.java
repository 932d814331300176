/*
 * Collects what an export needs to describe one VM or vApp and returns it as a VAppTree, working
 * through a chain of phases. Each phase starts asynchronous requests and registers their futures
 * by name, and the phase it returns reads those futures back by the same name. A vApp's name and
 * config lead to a spec request plus one child activity per entity, and the numbered child futures
 * are later attached as subtrees. A VM's config is checked for encryption, then the spec and
 * storage-policy data are fetched and merged into a leaf tree. A failure at any point ends the
 * activity with an error instead of a tree.
 */
package com.vmware.ovfs.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.authz.HasPrivilegesActivity;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vdcs.vm.PolicyBasedVmInfo;
import com.vmware.vdcs.vm.VmUtils;
import com.vmware.vdcs.vm.activities.GetPolicyBasedVmInfoActivity;
import com.vmware.vdcs.vm.api.VirtualMachineServiceInternal;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the VAppTree of a VM or vApp for an export session.
 *
 * For a VM this activity collects
 *   - VDCS VirtualMachineSpec
 *   - ProfileConfigInfo, which contains the storage profile information
 *   - VM ConfigInfo, which contains unknown OVF sections and the OVF environment transport
 *
 * For a vApp this activity collects
 *   - VAppConfigInfo
 *   - VDCS VAppSpec
 *   - recursive children data
 *
 * Each node of the tree is identified by its entity tag, which is made unique
 * among the siblings of one parent.
 */
@TransientActivity
public class CreateVAppTreeForExportActivity extends SimpleActivity<VAppTree> {
   private static final Logger                       logger             = LoggerHelper.getLogger(CreateVAppTreeForExportActivity.class);
   /**
    * A phase method called on this object is used as a phase's return value to choose the next
    * phase, and its arguments, such as configInfo or numChildren, are carried into that phase.
    */
   private static final CreateVAppTreeForExportActivity PHASES           = Phases.of(CreateVAppTreeForExportActivity.class);
   /**
    * WSDL type names of VirtualMachine and VirtualApp, compared with a moref's type in
    * isVirtualMachine and isVirtualApp to pick the branch in phaseBegin.
    */
   private static final String                       VM_WSDL_NAME       = VmodlTypeMap.Factory.getTypeMap().getVmodlType(VirtualMachine.class).getWsdlName();
   private static final String                       VAPP_WSDL_NAME     = VmodlTypeMap.Factory.getTypeMap().getVmodlType(VirtualApp.class).getWsdlName();
   /**
    * Names under which futures are registered and later fetched; VAPP_TREE_FUTURE gets the child
    * index appended, e.g. vappTree0, vappTree1, giving one name per child.
    */
   private static final String                       VAPP_NAME_FUTURE         = "vappName";
   private static final String                       VAPP_CONFIG_FUTURE       = "vappConfig";
   private static final String                       VAPP_SPEC_FUTURE         = "vappSpec";
   private static final String                       VAPP_TREE_FUTURE         = "vappTree";
   private static final String                       VM_CONFIG_FUTURE         = "vmConfig";
   private static final String                       VM_SPEC_FUTURE           = "vmSpec";
   private static final String                       VM_POLICY_CONFIG_FUTURE = "vmPolicyConfig";
   private static final String                       CHECK_PRIVILEGES_FUTURE = "checkPrivileges";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   @Autowired
   private VAppInternalService vAppService;
   @Autowired
   private VirtualMachineServiceInternal vmInternal;
   @Autowired
   private SimpleActivityExecutor executor;
   /**
    * Built over this activity; stubs made with it report into NamedFutures, whose results
    * getResultStub reads back by the same name in a later phase.
    */
   @Transient
   private final VimActivityAdapter vimActivityAdapter = new VimActivityAdapter(this);

   /**
    * The entity being exported; its type decides between the vApp and VM paths.
    */
   private ManagedObjectReference moref;
   /**
    * Only compared with CONTENT_LIBRARY_TARGET, which refuses encrypted VMs; it is passed
    * unchanged to every child activity.
    */
   private ExportSessionTypes.TargetType targetType;
   /**
    *  entityTag identifies this entity among its siblings; null for a top-level entity
    */
   private String             entityTag;

   /**
    * The top-level constructor leaves entityTag null, so createVAppTreeForVApp or
    * createVAppTreeForVM takes the tag from the spec's name.
    */
   public CreateVAppTreeForExportActivity(ManagedObjectReference moref, ExportSessionTypes.TargetType targetType) {
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());
      this.moref = moref;
      this.targetType = targetType;
   }

   /**
    * Constructor for child activity where we have both key and value of the child entity
    */
   public CreateVAppTreeForExportActivity(ManagedObjectReference moref, ExportSessionTypes.TargetType targetType, String entityTag) {
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());
      this.moref = moref;
      this.targetType = targetType;
      // The tag passed here was already made unique among its siblings by getUniqueTag in the
      // parent activity.
      this.entityTag = entityTag;
   }

   /**
    * Leaves moref, targetType and entityTag unset.
    */
   public CreateVAppTreeForExportActivity() {
   }

   @Override
   @SneakyThrows
   public Phase phaseBegin() {
      // Both reads are issued before the phase returns, and phaseGetVAppConfigInfoResult reads
      // both by name.
      if (isVirtualApp(moref)) {
         // The handle is only needed to issue the requests; try-with-resources returns it before
         // any result arrives, since results come through the named futures.
         try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
            VirtualApp vapp = vimActivityAdapter.createStub(VirtualApp.class, moref, vim);
            logger.trace("Requesting name for vApp {0}...", moref);
            vapp.getName(new NamedFuture<VirtualApp>(VAPP_NAME_FUTURE));
            logger.trace("Requested name for vApp {0}", moref);

            logger.trace("Requesting config for vApp {0}...", moref);
            vapp.getVAppConfig(new NamedFuture<VirtualApp>(VAPP_CONFIG_FUTURE));
            logger.trace("Requested config for vApp {0}", moref);
         }
         return PHASES.phaseGetVAppConfigInfoResult();
      } else if (isVirtualMachine(moref)) {
         logger.trace("Requesting config for vm {0}...", moref);
         try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
            VirtualMachine vm = vimActivityAdapter.createStub(VirtualMachine.class, moref, vim);
            vm.getConfig(new NamedFuture<VirtualMachine>(VM_CONFIG_FUTURE));
         }
         logger.trace("Requested config for vm {0}", moref);
         return PHASES.phaseGetVmConfigInfoResult();
      }

      // A moref of any other type, or with a null type, matches neither check and ends with
      // NotFound.
      com.vmware.vapi.std.errors.Error notFound = new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.object_not_found, moref).build();
      return finish(notFound);
   }

   /**
    * Reads the two results requested in phaseBegin. A ManagedObjectNotFound on either one ends the
    * activity with a NotFound error rather than letting the exception propagate.
    */
   public Phase phaseGetVAppConfigInfoResult() {
      logger.trace("Get name for vApp {0}...", moref);
      String vappName;
      try {
         VirtualApp vapp = vimActivityAdapter.getResultStub(VirtualApp.class, VAPP_NAME_FUTURE);
         vappName = vapp.getName();
         logger.trace("Got name for vApp {0}: {1}", moref, vappName);
      } catch (ManagedObjectNotFound notFound) {
         com.vmware.vapi.std.errors.Error vapiNotFound = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, moref).build();
         return finish(vapiNotFound);
      }

      logger.trace("Get VAppConfigInfo vApp {0}...", moref);
      VAppConfigInfo configInfo;
      try {
         VirtualApp vapp = vimActivityAdapter.getResultStub(VirtualApp.class, VAPP_CONFIG_FUTURE);
         configInfo = vapp.getVAppConfig();
         logger.trace("Got VAppConfigInfo vApp {0}: {1}", moref, configInfo);
      } catch (ManagedObjectNotFound notFound) {
         com.vmware.vapi.std.errors.Error vapiNotFound = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, moref).build();
         return finish(vapiNotFound);
      }

      return getChildEntities(vappName, configInfo);
   }

   /**
    * This method asynchronously requests the vApp config spec and VAppTree of all children.
    * It also calculates the unique entity tag names among siblings of one parent.
    */
   private Phase getChildEntities(String vappName, VAppConfigInfo configInfo) {
      logger.trace("Requesting config spec for vApp {0}...", moref);
      // The spec request runs asynchronously; its future is registered here and awaited in
      // phaseGetChildEntitiesResult.
      Future<?> configSpecFuture = vAppService.constructVAppSpec(IdUtils.toVapiId(moref), vappName, configInfo);
      registerFuture(VAPP_SPEC_FUTURE, configSpecFuture);
      logger.trace("Requested config spec for vApp {0}", moref);

      // numChildren counts submitted children and also becomes each child's future-name suffix, so
      // the result phase can loop from 0 to numChildren - 1.
      int numChildren = 0;
      Set<String> siblingEntityTagSet = new HashSet<>();
      // A null entity list means no children; numChildren stays 0 and the tree gets no subtrees.
      if (configInfo.getEntityConfig() != null) {
         for (EntityConfigInfo child : configInfo.getEntityConfig()) {
            ManagedObjectReference childMoref = child.getKey();
            // Tags are deduplicated in iteration order, so the first child tagged X keeps X and
            // later ones get X_1, X_2, and so on.
            String uniqueEntityTag = getUniqueTag(child.getTag(), siblingEntityTagSet);
            logger.trace("Requesting vApp tree for child {0} ({1})", childMoref, numChildren);
            CreateVAppTreeForExportActivity activity = new CreateVAppTreeForExportActivity(childMoref, targetType, uniqueEntityTag);
            // The variable is reused for each child's future; the spec future was already
            // registered under VAPP_SPEC_FUTURE above.
            configSpecFuture = executor.submit(activity);
            registerFuture(VAPP_TREE_FUTURE + numChildren, configSpecFuture);
            logger.trace("Requested vApp tree for child {0} ({1})", childMoref, numChildren);
            numChildren++;
         }
      }

      return PHASES.phaseGetChildEntitiesResult(configInfo, numChildren);
   }


   /**
    * Get the unique entity tag name according to its siblings
    * Add the generated entity tag into siblingEntityTagSet after this call.
    */
   private String getUniqueTag(String origEntityTag, Set<String> siblingEntityTagSet) {
      // Suffixes are always built from the original tag, never from the previous candidate.
      // Example: with {A, A_1} in the set and origEntityTag A, A is taken, A_1 is taken, and A_2
      // is free, so A_2 is added and returned. A second null tag becomes "null_1" through string
      // concatenation.
      String uniqueEntityTag = origEntityTag;
      int idx = 1;
      while (siblingEntityTagSet.contains(uniqueEntityTag)) {
         uniqueEntityTag = origEntityTag + "_" + idx++;
         logger.trace("Same entity tag {0} is found in siblings, rename it to {1}", origEntityTag, uniqueEntityTag);
      }
      // Adding here is what lets later siblings see this tag, so one set must be shared across all
      // children of a single parent.
      siblingEntityTagSet.add(uniqueEntityTag);
      return uniqueEntityTag;
   }

   /**
    * This method gets all the children VAppTree, and then constructs the VAppTree of this vApp
    */
   public Phase phaseGetChildEntitiesResult(VAppConfigInfo configInfo, int numChildren) {
      // Awaits the spec, then the children in submit order, so the children list follows the
      // entity config order. The first failure ends the whole activity with that error, and the
      // remaining children are not read.
      logger.trace("Get config spec for vApp {0}...", moref);
      VAppTypes.ConfigSpec configSpec;
      try {
         configSpec = (VAppTypes.ConfigSpec) getFutureResult(VAPP_SPEC_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Failed to get config spec for vApp {0}", moref);
      }
      logger.trace("Got config spec for vApp {0}: {1}", moref, configInfo);

      // Sized to numChildren, since exactly that many child futures were registered.
      Collection<VAppTree> children = new ArrayList<>(numChildren);
      for (int i = 0; i < numChildren; i++) {
         logger.trace("Get vApp tree for child {0}...", i);
         VAppTree vappTree;
         try {
            vappTree = (VAppTree) getFutureResult(VAPP_TREE_FUTURE + i);
         } catch (ExecutionException e) {
            return finishExecutionException(e, "Failed to get tree for child {0} in {1}", i, moref);
         }
         logger.trace("Got vApp tree for child {0}: {1}", i, vappTree);
         children.add(vappTree);
      }

      return createVAppTreeForVApp(configInfo, configSpec, children);
   }

   private Phase createVAppTreeForVApp(VAppConfigInfo configInfo, VAppTypes.ConfigSpec configSpec, Collection<VAppTree> children) {
      String topLevelEntityTag;

      if (entityTag == null) { // this is a top-level vApp
         // In this case, the vApp's entityTag is derived from the vApp name
         topLevelEntityTag = configSpec.getVApp().getName();
      } else {
         topLevelEntityTag = entityTag;
      }
      // Unknown OVF sections are copied from the vApp config before the children are attached.
      VAppTree vappTree = new VAppTree(configSpec, topLevelEntityTag);
      patchVAppTreeWithUnknownSections(vappTree, configInfo);
      for (VAppTree child : children) {
         vappTree.addChild(child);
      }

      return finish(vappTree);
   }

   /**
    * Reads the config requested in phaseBegin; a ManagedObjectNotFound ends the activity with
    * NotFound.
    */
   public Phase phaseGetVmConfigInfoResult() {
      logger.trace("Get config info for VM {0}...", moref);
      ConfigInfo configInfo;
      try {
         VirtualMachine vm = vimActivityAdapter.getResultStub(VirtualMachine.class, VM_CONFIG_FUTURE);
         configInfo = vm.getConfig();
      } catch (ManagedObjectNotFound notFound) {
         com.vmware.vapi.std.errors.Error vapiNotFound = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, moref).build();
         return finish(vapiNotFound);
      }
      logger.trace("Got config info for VM {0}: {1}", moref, configInfo);

      // Encrypted VMs cannot be exported to a content library.
      if (VmUtils.isEncryptedVm(configInfo) && ExportSessionTypes.TargetType.CONTENT_LIBRARY_TARGET.equals(targetType)) {
         logger.error("VM {0} cannot be cloned to content library since it is an encrypted VM.", moref);
         com.vmware.vapi.std.errors.Error notff = new VapiErrorBuilder(NotAllowedInCurrentState.class)
               .append(MessageKeys.capture_unsupported_source_encrypted, moref).build();
            return finish(notff);
      }

      // Encrypted VMs with other targets continue only after a privilege check; unencrypted VMs go
      // straight to fetching the spec.
      if (VmUtils.isEncryptedVm(configInfo)) {
         return checkVmEncryptPrivileges(configInfo);
      } else {
         return getVmSpec(configInfo);
      }
   }

   /**
    * Submits a HasPrivilegesActivity for Cryptographer.Access on this VM; its result is a map
    * keyed by URI and is read in phaseCheckVmEncryptPrivilegesResult.
    */
   public Phase checkVmEncryptPrivileges(ConfigInfo configInfo) {
      HasPrivilegesActivity hasPrivsActivity =
         new HasPrivilegesActivity(IdUtils.getUri(moref), "Cryptographer.Access");
      ListenableFuture<Map<URI, Boolean>> privilegesResultFuture = executor.submit(hasPrivsActivity);
      registerFuture(CHECK_PRIVILEGES_FUTURE, privilegesResultFuture);
      logger.trace("Submitted check for privilege {0} on {1}", "Cryptographer.Access", moref);

      return PHASES.phaseCheckVmEncryptPrivilegesResult(configInfo);
   }

   /**
    * A failure reading or using the result, including a null map, becomes InternalServerError. A
    * missing entry or false becomes Unauthorized, so only an explicit true continues to getVmSpec.
    */
   public Phase phaseCheckVmEncryptPrivilegesResult(ConfigInfo configInfo) {
      Boolean hasPrivilege = null;
      try {
         Map<URI, Boolean> privilegesResult =
            (Map<URI, Boolean>) getFutureResult(CHECK_PRIVILEGES_FUTURE);
         // The lookup uses the same IdUtils.getUri(moref) URI the check was submitted for.
         hasPrivilege = privilegesResult.get(IdUtils.getUri(moref));
      } catch (Exception ex) {
         logger.error(ex, "Error checking user privileges on encrypted VM");
         com.vmware.vapi.std.errors.Error exception = new VapiErrorBuilder(InternalServerError.class)
                  .append(MessageKeys.permission_check_failed).build();
         return finish(exception);
      }

      if (hasPrivilege == null || !hasPrivilege) {
         logger.error("User does not have permission for export of encrypted VM {0}.", moref);
         com.vmware.vapi.std.errors.Error exception = new VapiErrorBuilder(Unauthorized.class)
                  .append(MessageKeys.permission_denied, "Cryptographer.Access", configInfo.getName())
                  .build();
         return finish(exception);
      } else {
         return getVmSpec(configInfo);
      }
   }

   /**
    * Issues the spec read and the storage-policy activity together, and both are awaited in
    * phaseGetVmSpecResult.
    */
   private Phase getVmSpec(ConfigInfo configInfo) {
      logger.trace("Requesting VirtualMachineSpec for vm {0}...", moref);
      String id = IdUtils.toVapiId(moref);
      Future<Structure> vmSpecFuture = vmInternal.get(id);
      registerFuture(VM_SPEC_FUTURE, vmSpecFuture);

      GetPolicyBasedVmInfoActivity activity = new GetPolicyBasedVmInfoActivity(URI.create(id));
      ListenableFuture<PolicyBasedVmInfo> policyVmFuture = executor.submit(activity);
      registerFuture(VM_POLICY_CONFIG_FUTURE, policyVmFuture);
      logger.trace("Requested VirtualMachineSpec for vm {0}", moref);
      return PHASES.phaseGetVmSpecResult(configInfo);
   }


   /**
    * A failure of either future ends the activity with that error. policyBasedInfo is dereferenced
    * directly, so the policy activity must deliver a non-null result.
    */
   public Phase phaseGetVmSpecResult(ConfigInfo configInfo) {
      logger.trace("Get VirtualMachineSpec for vm {0}...", moref);
      Structure vmSpecStructure;
      PolicyBasedVmInfo policyBasedInfo;
      try {
         vmSpecStructure = (Structure) getFutureResult(VM_SPEC_FUTURE);
         policyBasedInfo = (PolicyBasedVmInfo) getFutureResult(VM_POLICY_CONFIG_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Error getting VM spec for {0}", moref);
      }
      // Converts the generic Structure returned by vmInternal.get into a typed VirtualMachineSpec.
      VirtualMachineSpec spec = VdcsUtil.getObjectFromStructure(vmSpecStructure, VirtualMachineSpec.class);
      logger.trace("Got VirtualMachineSpec for vm {0}: {1}", moref, spec);

      return createVAppTreeForVM(configInfo, policyBasedInfo.getProfileConfigInfo(), spec);
   }

   /**
    * Builds a leaf tree with no children, carrying the spec, the raw config, storage profiles, the
    * transport and unknown OVF sections.
    */
   private Phase createVAppTreeForVM(ConfigInfo configInfo, ProfileConfigInfo profileConfigInfo, VirtualMachineSpec spec) {
      String topLevelEntityTag;

      if (entityTag == null) { // this is a standalone VM
         topLevelEntityTag = spec.getVm().getName();
      } else {
         topLevelEntityTag = entityTag;
      }
      VAppTree vappTree = new VAppTree(spec, topLevelEntityTag);
      vappTree.setVirtualMachineInfo(configInfo);

      // Without profile info, neither VM-level nor per-device storage profiles are set.
      if (profileConfigInfo != null) {
         vappTree.setStorageProfiles(profileConfigInfo.getProfile());
         // Maps each device key to its profiles; for a duplicate key, HashMap.put keeps the later
         // entry's profiles.
         Map<Integer, String[]> deviceStorageProfileMap = new HashMap<>();
         for (ProfileConfigInfo.DeviceProfileInfo deviceProfileInfo : profileConfigInfo.getDeviceProfile()) {
            deviceStorageProfileMap.put(deviceProfileInfo.getKey(), deviceProfileInfo.getProfile());
         }
         vappTree.setDeviceStorageProfiles(deviceStorageProfileMap);
      }
      // The transport and unknown OVF sections come from the VM's own vApp config; when that
      // config is absent, both are left unset.
      if (configInfo != null && configInfo.getVAppConfig() != null) {
         vappTree.setTransport(configInfo.getVAppConfig().getOvfEnvironmentTransport());
         patchVAppTreeWithUnknownSections(vappTree, configInfo.getVAppConfig());
      }

      return finish(vappTree);
   }

   /**
    * Matches only the exact type name, with the constant on the left, so a null type returns false
    * instead of throwing.
    */
   private boolean isVirtualApp(ManagedObjectReference moref) {
      return VAPP_WSDL_NAME.equals(moref.getType());
   }

   private boolean isVirtualMachine(ManagedObjectReference moref) {
      return VM_WSDL_NAME.equals(moref.getType());
   }

   /**
    * Appends rather than replaces, so sections already on the tree are kept; a null config or a
    * null section array adds nothing.
    */
   private void patchVAppTreeWithUnknownSections(VAppTree vappTree, VmConfigInfo vmConfigInfo) {
      if (vmConfigInfo == null || vmConfigInfo.getOvfSection() == null) {
         return;
      }
      CollectionUtils.addAll(vappTree.getUnknownOvfSections(), vmConfigInfo.getOvfSection());
   }
}
