/*
 * Builds the vService and extension-registration parameters for an import that needs an extension
 * VM, as a chain of phases. phaseBegin submits a GetInstantiateOstNodeActivity to the executor,
 * and phaseGetInstantiateOstNodeResult reads its OST node and derives from it the provider-binding
 * info and the client's dependency-provider selections. phaseQueryProviders then starts an
 * asynchronous queryProviders call on the VServiceManager, and phaseComplete collects it, maps its
 * faults to vAPI errors and fills the OvfParamsResult handed in by the caller. Futures pass
 * between phases through registerFuture and getFutureResult under string keys, so each result
 * phase must follow the phase that registered its future. Problems that do not end the activity
 * are added to the result as errors or warnings.
 */
package com.vmware.ovfs.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovf.handler.vmw.VServiceDependencySectionElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.authz.PrivilegeRequirement;
import com.vmware.ovfs.impl.OvfPreInstantiateError;
import com.vmware.ovfs.impl.OvfQueryError;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.ovfs.util.VServiceUtil;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.VServiceDependency;
import com.vmware.vcenter.ovf.VServiceParams;
import com.vmware.vcenter.ovf.VcenterExtensionParams;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.binding.vsm.ProviderInfo;
import com.vmware.vim.binding.vsm.VServiceManager;
import com.vmware.vim.binding.vsm.fault.NoPermission;
import com.vmware.vim.binding.vsm.fault.VServiceManagerFault;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.vservice.VServiceHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vservice.VServiceHandleFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity class is responsible for building vService section, providers list, requirements
 * and errors for an import using extension VM.
 */
public class QueryExtensionVServiceActivity extends SimpleActivity<OvfParamsResult> {

   /** Logger. */
   private static final Logger logger =
         LoggerHelper.getLogger(QueryExtensionVServiceActivity.class);
   /** Instance of phases. */
   private static final QueryExtensionVServiceActivity PHASES = Phases
         .of(QueryExtensionVServiceActivity.class);

   /**
    * The two keys pair each registerFuture call with its later getFutureResult; a mismatch would
    * lose the future.
    */
   private static final String FUTURE_QUERY_PROVIDERS = "queryProviders";
   private static final String GET_INSTANTIATE_OST_NODE_FUTURE = "get-instantiate-ost-node-future";
   /** Factory for handles to the VSM endpoint */
   @Autowired
   private VServiceHandleFactory vServiceHandleFactory;
   @Autowired
   private VServiceUtil vserviceUtil;
   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Owned by the caller; this activity adds errors, warnings, parameters and privilege
    * requirements to it and returns it from phaseComplete.
    */
   private OvfParamsResult result;
   private TargetInfo targetInfo;
   private boolean isInstantiating;
   /**
    * True only when the client's VcenterExtensionParams has registrationAccepted set to
    * Boolean.TRUE; an absent parameter or a null or false flag gives false.
    */
   private boolean isAccepted;
   private boolean isRequired;
   private List<VServiceDependencySectionElement> evsSections;
   private List<Structure> instantiationParams;
   /**
    * Both maps start empty so generateVServiceDependencies receives non-null maps when the
    * OST-node step is skipped or yields no vService sections.
    */
   private Map<String, Pair<String, String>> vserviceProviderMap = new HashMap<>();
   private Map<String, String> dependencyProviderSelectionMap = new HashMap<>();
   private String ovfDescriptor;

   /**
    * Stays null when the instantiate sub-activity fails or returns null; populateResult then
    * leaves the result's OST node unset.
    */
   private OvfConsumer.OstNode instantiationOstNode = null;

   /**
    * Constructor.
    *
    * @param ctx the parameter context
    * @param result the parameter result object
    * @param evsSections list of evs Sections
    * @param isRequired whether the extension VM is required
    */
   public QueryExtensionVServiceActivity(OvfParamsContext ctx,
         OvfParamsResult result, List<VServiceDependencySectionElement> evsSections,
         boolean isRequired) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.result = result;
      this.targetInfo = ctx.getTargetInfo();
      this.isInstantiating = ctx.isInstantiating();
      this.evsSections = evsSections;

      VcenterExtensionParams clientParams = (VcenterExtensionParams)
            OvfCommons.getOvfParameter(ctx.getParams(), VcenterExtensionParams.class);
      // Boolean.TRUE.equals tolerates a null flag without unboxing.
      if (clientParams != null && Boolean.TRUE.equals(clientParams.getRegistrationAccepted())) {
         this.isAccepted = true;
      } else {
         this.isAccepted = false;
      }
      this.isRequired = isRequired;
      // The same client params feed the OST-node build and the dependency-provider selection map.
      this.instantiationParams = ctx.getParams();
      this.ovfDescriptor = ctx.getOvfDescriptor();
   }

   /**
    * Default constructor.
    */
   public QueryExtensionVServiceActivity() {
   }

   /**
    * Begins the vService providers query process.
    *
    * @return {@link Phase}
    */
   @Override
   public Phase phaseBegin() {
      return getInstantiateOstNode();
   }

   /**
    * The OST node is built asynchronously by the executor; only its future is registered here and
    * read in the next phase.
    */
   private Phase getInstantiateOstNode() {
      GetInstantiateOstNodeActivity getInstantiateOstNodeActivity =
            new GetInstantiateOstNodeActivity(ovfDescriptor, instantiationParams, targetInfo);
      ListenableFuture<OvfConsumer.OstNode> getInstantiateOstNodeFuture =
            executor.submit(getInstantiateOstNodeActivity);
      registerFuture(GET_INSTANTIATE_OST_NODE_FUTURE, getInstantiateOstNodeFuture);

      return PHASES.phaseGetInstantiateOstNodeResult();
   }

   public Phase phaseGetInstantiateOstNodeResult() {
      try {
         // A failure is recorded on the result as an OvfPreInstantiateError with the unwrapped
         // cause's message, and the chain still goes on to query providers.
         this.instantiationOstNode =
               getFutureResult(GET_INSTANTIATE_OST_NODE_FUTURE);
      } catch (ExecutionException ex) {
         Throwable cause = ExceptionUtils.unwrap(ex);
         OvfQueryError error = new OvfPreInstantiateError(
               MessageKeys.cannot_process_vservice_section,
               cause.getLocalizedMessage());
         this.result.addError(error);
      }

      // Reached after a failure above or a null node; provider selection and binding maps then
      // keep their empty defaults.
      if (this.instantiationOstNode == null ) {
         logger.warn("Cannot build instantationOstNode with instantiate params {0}, and target {1}",
               this.instantiationParams, this.targetInfo);
         return PHASES.phaseQueryProviders();
      }

      this.dependencyProviderSelectionMap =
            vserviceUtil.getDependencyProviderSelectionMap(instantiationParams);

      List<OvfConsumer.OvfSection> ovfSections =
            vserviceUtil.getVServiceOvfSectionsWithXml(this.instantiationOstNode);
      // With no vService sections in the node there is no binding info to extract, so the provider
      // map stays empty.
      if (ovfSections.size() == 0) {
         return PHASES.phaseQueryProviders();
      }

      this.vserviceProviderMap = vserviceUtil.getProviderBindingInfo(ovfSections);

      return PHASES.phaseQueryProviders();
   }

   /**
    * Requests vService providers.
    *
    * @return {@link Phase}
    */
   public Phase phaseQueryProviders() {
      // Only the request is issued here; the try-with-resources returns the borrowed handle as
      // this phase exits, and the answer is read from the registered future in phaseComplete.
      try (VServiceHandle vServiceHandle = vServiceHandleFactory.borrowVServiceHandle()) {
         logger.trace("Requesting vService providers...");
         ManagedObjectReference vsmMoRef =
               new ManagedObjectReference("VServiceManager", "vsmMgmtApi");
         VServiceManager vServiceManager = vServiceHandle.getClient()
               .createStub(VServiceManager.class, vsmMoRef);
         BlockingFuture<ProviderInfo[]> result = new BlockingFuture<>();
         vServiceManager.queryProviders("com.vmware.vim.vsm", result);
         registerFuture(FUTURE_QUERY_PROVIDERS, result);
         logger.trace("Requested vService providers");
         return PHASES.phaseComplete();
      }
   }

   /**
    * Gets the vService providers query result and parses it to build the result.
    *
    * @return {@link Phase}
    */
   public Phase phaseComplete() {
      logger.trace("Get vService providers...");

      ProviderInfo[] providers = null;
      try {
         providers = getFutureResult(FUTURE_QUERY_PROVIDERS);
      } catch (ExecutionException ex) {
         // The direct cause is mapped: NotSupported continues with null providers, NoPermission
         // gives NotAllowedInCurrentState, the vmodl InvalidArgument gives the vAPI
         // InvalidArgument, SystemError or VServiceManagerFault give ServiceUnavailable, and
         // anything else goes to finishExecutionException.
         Throwable cause = ex.getCause();
         // With providers left null, getPrivilegeId returns null, so populateResult reports the
         // missing extension provider as an error or warning depending on isRequired.
         if (cause instanceof NotSupported) {
            // If the endpoint doesn't support VServiceManager, continue without any providers
            logger.warn(cause, "Failed to retrieve providers from vService Manager");
         } else if (cause instanceof NoPermission) {
            Error error = new VapiErrorBuilder(NotAllowedInCurrentState.class).append(
                  MessageKeys.vservice_manager_error).build();
            return finish(error);
         } else if (cause instanceof InvalidArgument ) {
            Error error = new VapiErrorBuilder(
                  com.vmware.vapi.std.errors.InvalidArgument.class).append(
                  MessageKeys.vservice_manager_error).build();
            return finish(error);
         } else if (cause instanceof SystemError || cause instanceof VServiceManagerFault) {
            Error error = new VapiErrorBuilder(ServiceUnavailable.class).append(
                  MessageKeys.vservice_manager_error).build();
            return finish(error);
         } else {
            return finishExecutionException(ex);
         }
      }
      if (logger.isTraceEnabled()) {
         if (providers != null) {
            logger.trace("Got vService providers: {0}", Arrays.asList(providers));
         } else {
            logger.trace("Got null vService providers");
         }
      }

      List<VServiceDependency> vserviceDependencies = null;

      // Providers may be null here, and both maps may be empty when no OST node or vService
      // sections were found.
      vserviceDependencies = this.vserviceUtil.generateVServiceDependencies(providers,
            this.evsSections, this.vserviceProviderMap,
            this.dependencyProviderSelectionMap);

      populateResult(providers, vserviceDependencies);
      return finish(result);
   }

   /**
    * Populate the result with extension params, vService params, and
    * add error if any.
    *
    * @param providers Provider Info array
    * @param vserviceDependencies List of VService Dependencies
    */
   private void populateResult(ProviderInfo[] providers,
         List<VServiceDependency> vserviceDependencies) {
      // Create and populate VcenterExtensionParam
      VcenterExtensionParams extensionParam = createExtensionParams();
      // The extension params are put on every completed run, even without providers, echoing the
      // acceptance and required flags.
      result.putParameter(extensionParam.getType(), extensionParam);

      // Create and populate VServiceParam
      if (vserviceDependencies != null) {
         // VServiceParams are put only when a dependency list was produced, and they are kept even
         // when the size check below adds an error.
         VServiceParams vserviceParams = createVServiceParams(vserviceDependencies);
         result.putParameter(vserviceParams.getType(), vserviceParams);

         // If size of vserviceDependencies > 1, then error
         if (vserviceDependencies.size() > 1) {
            // For example, two dependencies produce an error reporting count 2 against the allowed
            // maximum of 1.
            OvfParamError error =
                  OvfParamError.tooManyVserviceDependencies(OvfParameters.vserviceDependencies(),
                        vserviceDependencies.size(), 1);
            result.addError(error);
         }
      }

      if (this.instantiationOstNode != null) {
         // Lets later steps reuse the node built here instead of rebuilding it.
         result.setInstantiationOstNode(this.instantiationOstNode);
      }

      addPrivilegeRequirement(result, providers);

      // Acceptance is enforced only for an actual instantiation of a required extension; e.g.
      // instantiating, required and no client VcenterExtensionParams gives isAccepted false and a
      // notIn error stating FALSE is not in {TRUE}.
      if (this.isInstantiating && this.isRequired && !this.isAccepted) {
         OvfParamError error = OvfParamError.notIn(OvfParameters.extensionAcceptRegistration(),
               Boolean.FALSE, Collections.singleton(Boolean.TRUE));
         result.addError(error);
      }
   }

   /**
    * This helper method creates VcenterExtensionParam object.
    *
    * @return VcenterExtensionParams Extension Param to be returned
    */
   private VcenterExtensionParams createExtensionParams() {
      VcenterExtensionParams extensionParam = new VcenterExtensionParams();
      extensionParam.setType(OvfCommons.getType(extensionParam));
      extensionParam.setRegistrationAccepted(this.isAccepted);
      extensionParam.setRequired(this.isRequired);

      return extensionParam;
   }

   /**
    * This helper method creates VServiceParams object given a list of vservice dependencies.
    *
    * @param vserviceDependencies List of vService dependencies
    * @return the vService params holding the given dependencies
    */
   private VServiceParams createVServiceParams(List<VServiceDependency> vserviceDependencies) {
      VServiceParams vserviceParam = new VServiceParams();
      vserviceParam.setType(OvfCommons.getType(vserviceParam));
      vserviceParam.setDependencies(vserviceDependencies);

      return vserviceParam;
   }

   /**
    * Adds requirement for using vService privilege for the given targetId (if any).
    *
    * @param result the params result to add requirements to
    * @param providers the vService providers
    */
   private void addPrivilegeRequirement(OvfParamsResult result, ProviderInfo[] providers) {
      // A null ID means no provider of the extension vService type was found, or the matching
      // provider reported no privilege.
      String privilegeId = getPrivilegeId(providers);
      if (privilegeId == null) {
         OvfQueryError issue = new OvfPreInstantiateError(
               MessageKeys.no_vservice_providers_for_type, "com.vmware.vservice.extension");
         // A required extension makes the missing provider an error; otherwise it is only a
         // warning, and no privilege requirement is added in either case.
         if (this.isRequired) {
            result.addError(issue);
         } else {
            result.addWarning(issue);
         }
         return;
      }
      // Probe targets get no privilege requirement; others require the provider's privilege on the
      // formatted target ID.
      if (!targetInfo.isProbe()) {
         PrivilegeRequirement privilegeRequirement =
               PrivilegeRequirement.forEntity(privilegeId, targetInfo.getFormattedTargetId());
         result.addPrivilegeRequirement(privilegeRequirement);
      }
   }

   /**
    * @return the privilege ID of the vService extension provider, or null if there is none.
    */
   private String getPrivilegeId(ProviderInfo[] providers) {
      if (providers == null) {
         return null;
      }
      // The first provider whose type matches wins, even if its privilege ID is null.
      for (ProviderInfo provider : providers) {
         if ("com.vmware.vservice.extension".equals(provider.getVServiceType())) {
            return provider.getPrivilegeId();
         }
      }
      return null;
   }

}
