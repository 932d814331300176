/*
 * Validates user OVF parameters against an existing import session without importing anything. It
 * sends a request event to the session's ImportSessionActivity and checks that the returned state
 * is IMPORT_SELECTING_OVF_PARAMS. It then runs deployment-option and scale-out handlers
 * synchronously, network mapping as a sub-activity, then each post-scaleout config handler in
 * turn, and finally a privilege check sub-activity. Every step merges its output into queryResult,
 * while queryContext carries the chosen configuration, scaled envelope and network parameters
 * forward to later handlers. The outcome is an Unauthorized error or an OvfTryInstantiateResult
 * holding errors, warnings, infos and parameters.
 */
package com.vmware.ovfs.activities;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAuxiliaryData;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsContextImpl;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.activities.state.TryInstantiateInput;
import com.vmware.ovfs.authz.CheckPrivilegeRequirementsActivity;
import com.vmware.ovfs.authz.PrivilegeRequirement;
import com.vmware.ovfs.handler.ConfigHandler;
import com.vmware.ovfs.handler.ConfigHandlerCollection;
import com.vmware.ovfs.handler.DeploymentOptionConfigHandler;
import com.vmware.ovfs.handler.ScaleOutConfigHandler;
import com.vmware.ovfs.impl.OvfQueryError;
import com.vmware.ovfs.params.OvfTryInstantiateResult;
import com.vmware.ovfs.scaleout.ApplyScaleOutException;
import com.vmware.ovfs.scaleout.ScaleOutTransformer;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.DeploymentOption;
import com.vmware.vcenter.ovf.DeploymentOptionParams;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfInfo;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcenter.ovf.Property;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vcenter.ovf.ScaleOutParams;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Try-instantiate an import session with the provided OVF parameters. Only returns
 * the validation results; does not actually import OVF.
 */
@TransientActivity
public class TryInstantiateImportActivity extends SimpleActivity<OvfTryInstantiateResult> {

   private static final Logger logger =
         LoggerHelper.getLogger(TryInstantiateImportActivity.class);

   /**
    * Used only to name the next phase; phaseQueryOvfGetResult takes the handler index as an
    * argument so the handler loop can resume where it paused.
    */
   private static final TryInstantiateImportActivity PHASES = Phases.of(TryInstantiateImportActivity.class);

   /**
    * Each key pairs a registerFuture call with the getFutureResult call in the following phase;
    * QUERY_OVF_FUTURE is reused for every pending handler, which works because queryOvf leaves the
    * phase as soon as it registers one.
    */
   private static final String GET_TRY_INSTANTIATE_SESSION_FUTURE = "getTryInstantiateSession";

   private static final String QUERY_OVF_FUTURE = "queryOvf";

   private static final String GET_NETWORK_PARAMS_FUTURE = "getNetworkParams";

   private static final String CHECK_PRIVILEGES_FUTURE = "checkPrivileges";

   @Autowired
   private ConfigHandlerCollection configHandlers;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Id of import session to try-instantiate.
    */
   private String importSessionId;

   /**
    * Import session state.
    */
   private ImportSessionTypes.Info importSession;

   /**
    * Parameters specified when creating import session.
    */
   private ImportSessionTypes.CreateSpec importParams;

   /**
    * Deployment target information, retrieved later.
    */
   private TargetInfo targetInfo;

   /**
    * The OVF descriptor document.
    */
   private String descriptor;

   /**
    * The OVF envelope.
    */
   private EnvelopeElement envelope;

   /**
    * The auxiliary data for the import.
    */
   private OvfAuxiliaryData auxiliaryData;

   /**
    * OVF parameters specified by the user.
    */
   private List<Structure> params;

   /**
    * Built in beginQueryOvf after the session state arrives; later steps set its configuration and
    * envelope and add network parameters so that subsequent handlers see them.
    */
   private OvfParamsContext queryContext;

   /**
    * Accumulator for OVF queries of various config handlers.
    */
   private OvfParamsResult queryResult;

   /**
    * Construct an instance of the activity.
    */
   public TryInstantiateImportActivity(String importSessionId, List<Structure> params) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.importSessionId = importSessionId;
      this.params = params;
   }

   /**
    * Convenience constructor for Spring dependency injection support.
    */
   public TryInstantiateImportActivity() {
   }

   public Phase phaseBegin() {
      // A fresh token names both the listener and the posted event, tying the reply to this
      // request.
      String resultName = ActivityUtils.newClientToken();
      logger.trace("Posting try-instantiate event {0}...", resultName);
      IntermediateResultListener<?> queryFuture =
            new IntermediateResultListener<>(resultName);
      try {
         postEvent(importSessionId, queryFuture, resultName, "TryInstantiateImportSession");
      } catch (SimpleActivityExecutor.ActivityNotFound e) {
         com.vmware.vapi.std.errors.Error notFound = new VapiErrorBuilder(NotFound.class).append(MessageKeys.object_not_found,
               importSessionId).build();
         return finish(notFound);
      }
      registerFuture(GET_TRY_INSTANTIATE_SESSION_FUTURE, queryFuture);
      logger.trace("Posted try-instantiate event {0}", resultName);
      return PHASES.phaseGetSessionState();
   }

   public Phase phaseGetSessionState() {
      try {
         logger.trace("Get try-instantiate input...");
         TryInstantiateInput input = getFutureResult(GET_TRY_INSTANTIATE_SESSION_FUTURE);
         logger.trace("Got try-instantiate input", input);
         this.importSession = input.getImportSession();
         this.importParams = input.getImportParameters();
         this.targetInfo = input.getTargetInfo();
         this.descriptor = input.getDescriptor();
         this.envelope = input.getEnvelope();
         this.auxiliaryData = input.getAuxiliaryData();
         ImportSessionTypes.State state = importSession.getState();
         // Only a session still selecting OVF parameters can be tried; for example, a session in
         // IMPORT_FILE_TRANSFER ends here with NotAllowedInCurrentState carrying that state.
         if (!ImportSessionTypes.State.IMPORT_SELECTING_OVF_PARAMS.equals(state)) {
            logger.error("Cannot try-instantiate session {0} in its current state: {1}",
                  importSessionId, state);
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(NotAllowedInCurrentState.class).append(
                  MessageKeys.invalid_state_for_operation, state).build();
            return finish(error);
         }
         // No new phase is entered here: beginQueryOvf runs synchronously until it submits the
         // network query or fails.
         return beginQueryOvf();
      } catch (ExecutionException e) {
         logger.error(e, "Retrieval of session state failed");
         return finishExecutionException(e);
      }
   }

   private Phase beginQueryOvf() {
      // A null params list is treated as empty so that logging and the query context always get a
      // list.
      if (params == null) {
         params = Collections.emptyList();
      }
      logger.debug("tryInstantiate input params: {0}", toPasswordHiddenString(params));

      // Must run after phaseGetSessionState has filled importSession, importParams, envelope,
      // descriptor, targetInfo and auxiliaryData, since the context is built from them.
      this.queryContext = createQueryContext();

      /*
       * Determine the deployment configuration and embed it into the context.
       *
       * After the deployment configuration is determined, apply any scale out
       * configuration and update the OVF envelope in the query context. This is then
       * propagated to subsequent config handler queries.
       */
      try {
         // Order matters: queryDeploymentConfiguration creates queryResult, which queryScaleOut
         // adds to, and sets the configuration that the scale-out handler reads from the context.
         queryDeploymentConfiguration();
         queryScaleOut();
      } catch (ApplyScaleOutException e) {
         logger.error(e, "Error applying scaleout");
         return finish(e);
      } catch (Exception e) {
         logger.error(e, "Deployment option / scale out configuration failed");
         return finish(e);
      }
      // The network sub-activity receives the envelope field and the user params, not the envelope
      // that queryScaleOut may have put into queryContext.
      return queryNetwork();
   }

   private OvfParamsContext createQueryContext() {
      List<String> importFlags = importParams.getImportFlags();
      if (importFlags == null) {
         importFlags = Collections.emptyList();
      }
      ImportSessionTypes.State state = importSession.getState();
      // createQueryContext is reached only after the state check in phaseGetSessionState, so here
      // the state is IMPORT_SELECTING_OVF_PARAMS and the flag is false.
      boolean isInstantiating = state == ImportSessionTypes.State.IMPORT_FILE_TRANSFER ||
            state == ImportSessionTypes.State.IMPORT_INSTANTIATING;
      return new OvfParamsContextImpl(envelope, descriptor, params, importFlags, targetInfo,
            auxiliaryData, isInstantiating);
   }

   private void queryDeploymentConfiguration() throws Exception {
      logger.trace("Determining deployment configuration...");

      DeploymentOptionConfigHandler deploymentOptionConfigHandler =
            configHandlers.getDeploymentOptionConfigHandler();

      // get() blocks on the handler's future, and any failure propagates to beginQueryOvf's catch.
      // A null result is replaced by an empty one so that later addResult calls always have a
      // target.
      queryResult = deploymentOptionConfigHandler.queryOvf(queryContext).get();
      if (queryResult == null) {
         queryResult = new OvfParamsResult();
      }

      // This local variable shadows the params field; it holds the handler's
      // DeploymentOptionParams, or null if it returned none.
      DeploymentOptionParams params = OvfCommons.getOvfParameter(queryResult.getParameterList(),
            DeploymentOptionParams.class);
      if (params == null) {
         queryContext.setConfiguration("");
      } else if (queryResult.hasErrors()) {
         // On errors, fall back to the default deployment option
         for (DeploymentOption option : params.getDeploymentOptions()) {
            if (Boolean.TRUE.equals(option.getDefaultChoice())) {
               queryContext.setConfiguration(option.getKey());
            }
         }
      } else {
         // Without errors, the key the handler reports as selected becomes the configuration.
         queryContext.setConfiguration(params.getSelectedKey());
      }

      logger.trace("Determined deployment configuration: '{0}'", queryContext.getConfiguration());
   }

   private void queryScaleOut() throws Exception {
      logger.trace("Handling scaleout...");
      ScaleOutConfigHandler scaleOutConfigHandler =
            configHandlers.getScaleOutConfigHandler();

      // The scale-out handler sees the configuration that queryDeploymentConfiguration just set on
      // the context.
      OvfParamsResult result = scaleOutConfigHandler.queryOvf(queryContext).get();

      // With a null result, scale-out is skipped entirely and nothing is added to queryResult.
      if (result == null) {
         return;
      }

      if (!result.hasErrors()) {
         ScaleOutParams scaleOutParams =
               OvfCommons.getOvfParameter(result.getParameterList(), ScaleOutParams.class);

         if (scaleOutParams != null) {
            logger.trace("Scaling out by {0}...", scaleOutParams);
            // Scaling starts from the envelope field, and the scaled copy goes only into
            // queryContext, so the field keeps the unscaled envelope.
            EnvelopeElement scaledEnvelope = ScaleOutTransformer.applyScaleOut(envelope,
                  scaleOutParams);
            queryContext.setEnvelope(scaledEnvelope);
            logger.trace("Scaled out by {0}", scaleOutParams);
         }
      } else {
         // On errors the envelope is left unscaled, but the result is still merged below so its
         // errors reach the final validation result.
         logger.debug("Errors ({0}) querying scaleout, will skip scaleout", result.getErrors()
               .size());
      }

      queryResult.addResult(result);
      logger.trace("Handled scaleout");
   }

   /**
    * Walks the post-scaleout handlers from the given index, reading completed futures inline. For
    * example, with handlers A, B and C, if B's future is still pending it is registered and the
    * method returns phaseQueryOvfGetResult(1). That phase merges B's result and calls queryOvf(2)
    * to continue with C. After the last handler, the privilege check starts.
    */
   private Phase queryOvf(int configHandlerIndex) {
      List<ConfigHandler> cfgHandlers = configHandlers.getConfigHandlersPostScaleout();
      for (; configHandlerIndex < cfgHandlers.size(); configHandlerIndex++) {
         ConfigHandler handler = cfgHandlers.get(configHandlerIndex);
         logger.debug("Querying {0}...", handler);
         Future<OvfParamsResult> queryFuture = handler.queryOvf(queryContext);
         // Only a pending future needs a new phase; already completed ones are read here without
         // leaving the loop.
         if (!queryFuture.isDone()) {
            registerFuture(QUERY_OVF_FUTURE, queryFuture);

            logger.trace("Querying {0} did not give immediate result", handler);
            return PHASES.phaseQueryOvfGetResult(configHandlerIndex);
         }
         OvfParamsResult curResult;
         try {
            curResult = queryFuture.get();
         } catch (InterruptedException e) {
            logger.error(e, "{0} failed (interrupted)", handler.getClass().getSimpleName());
            return finish(e);
         } catch (ExecutionException e) {
            logger.error(e, "{0} failed", handler.getClass().getSimpleName());
            return finishExecutionException(e);
         }
         // Reached only for futures that were already done, so get() here does not wait.
         addQueryResult(handler, curResult);
      }

      return checkPrivileges();
   }

   /**
    * Add the result of a query from a config handler to the aggregated
    * {@link #queryResult}. A null result is ignored.
    *
    * @param handler
    *           the config handler which generated the result
    * @param curResult
    *           the result of the query
    */
   private void addQueryResult(ConfigHandler handler, OvfParamsResult curResult) {
      logger.trace("Querying {0} gave {1}", handler, curResult);
      if (curResult == null) {
         return;
      }

      // Overlap is detected on parameter keys. The mismatch is logged, and the assert stops
      // execution only when assertions are enabled; otherwise the result is merged anyway.
      Set<String> inCurrent = curResult.getParameters().keySet();
      Set<String> inExisting = queryResult.getParameters().keySet();
      Sets.SetView<String> intersection = Sets.intersection(inCurrent, inExisting);
      if (!intersection.isEmpty()) {
         logger.error("{0} generated existing OVF parameter(s): {1}", handler.getClass()
               .getSimpleName(), intersection);
         assert false : "OVF parameter generated by multiple config handlers";
      }
      queryResult.addResult(curResult);
   }

   private Phase queryNetwork() {
      logger.trace("Requesting network mapping params...");
      GetNetworkMappingParamActivity activity =
            new GetNetworkMappingParamActivity(targetInfo, descriptor, envelope, params);

      // The executor runs the network sub-activity, and phaseGetQueryNetworkResult reads its
      // result through GET_NETWORK_PARAMS_FUTURE.
      ListenableFuture<OvfParamsResult> future = executor.submit(activity);
      registerFuture(GET_NETWORK_PARAMS_FUTURE, future);

      logger.trace("Requested network mapping params");
      return PHASES.phaseGetQueryNetworkResult();
   }

   public Phase phaseQueryOvfGetResult(int configHandlerIndex) {
      List<ConfigHandler> cfgHandlers = configHandlers.getConfigHandlersPostScaleout();

      // The handler list is fetched again and indexed with the position passed from queryOvf, so
      // it must return the same handlers in the same order between phases.
      ConfigHandler handler = cfgHandlers.get(configHandlerIndex);
      logger.debug("Get async result of {0}...", handler);
      OvfParamsResult curResult;
      try {
         curResult = getFutureResult(QUERY_OVF_FUTURE);
      } catch (ExecutionException e) {
         getLogger().error(e, "{0} failed", handler.getClass().getSimpleName());
         return finishExecutionException(e);
      }
      logger.trace("Got async result of {0}", handler);
      addQueryResult(handler, curResult);
      // Advances past the handler just merged so the loop does not query it a second time.
      configHandlerIndex++;
      return queryOvf(configHandlerIndex);
   }

   public Phase phaseGetQueryNetworkResult() {
      logger.trace("Get network params...");
      OvfParamsResult networkParamsResult;
      try {
         networkParamsResult = getFutureResult(GET_NETWORK_PARAMS_FUTURE);
      } catch (ExecutionException e) {
         getLogger().error(e.getCause(), "Error getting network parameter result");
         return finishExecutionException(e);
      }
      // The network result is merged into the aggregate for the final report and added to the
      // context so post-scaleout handlers can read the network parameters.
      queryResult.addResult(networkParamsResult);
      queryContext.addParams(networkParamsResult.getParameterList());
      logger.trace("Got network params: {0}", networkParamsResult);
      // The handler loop starts only now, from index 0, so every post-scaleout handler sees the
      // network parameters.
      return queryOvf(0);
   }

   private Phase checkPrivileges() {
      // These are the privilege requirements gathered from every result merged so far, including
      // deployment option, scale-out, network and handler results.
      Collection<PrivilegeRequirement> privReqs = queryResult.getPrivilegeRequirements();
      logger.trace("Request check of privileges {0}...", privReqs);
      CheckPrivilegeRequirementsActivity activity =
            new CheckPrivilegeRequirementsActivity(privReqs);

      ListenableFuture<OvfParamsResult> future = executor.submit(activity);
      registerFuture(CHECK_PRIVILEGES_FUTURE, future);

      logger.trace("Requested check of privileges {0}", privReqs);
      return PHASES.phaseGetCheckPrivilegesResult();
   }

   public Phase phaseGetCheckPrivilegesResult() {
      logger.trace("Get result of check of privileges...");
      OvfParamsResult privilegesResult;
      try {
         privilegesResult = getFutureResult(CHECK_PRIVILEGES_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Error checking privileges");
      }

      logger.trace("Got result of check of privileges: {0}", privilegesResult);
      // Merging the privilege result is what lets finishQueryOvf find any unauthorized messages.
      queryResult.addResult(privilegesResult);
      return finishQueryOvf();
   }

   private Phase finishQueryOvf() {
      logger.trace("Creating try-instantiate result...");

      /*
       * Report the privilege denied errors.
       */
      List<LocalizableMessage> unauthorizedMessages = queryResult.getUnauthorizedMessages();
      // Any unauthorized message ends the activity with a single Unauthorized error; the collected
      // errors, warnings and parameters are then not reported.
      if (CollectionUtils.isNotEmpty(unauthorizedMessages)) {
         Unauthorized unauthorized = new Unauthorized();
         unauthorized.setMessages(unauthorizedMessages);
         return finish(unauthorized);
      }

      // Errors, warnings and information are always set, to an empty list when there are none, so
      // none of them is left null.
      ImportSessionTypes.OvfValidationResult result = new ImportSessionTypes.OvfValidationResult();
      if (queryResult.hasErrors()) {
         Collection<OvfQueryError> queryResultErrors = queryResult.getErrors();
         logger.warn("Got {0} query errors: {1}", queryResultErrors.size(),
               queryResultErrors);
         result.setErrors(asOvfErrors(queryResultErrors));
      } else {
         result.setErrors(Collections.emptyList());
      }
      if (queryResult.hasWarnings()) {
         Collection<OvfQueryError> queryResultWarnings = queryResult.getWarnings();
         result.setWarnings(asOvfWarnings(queryResultWarnings));
      } else {
         result.setWarnings(Collections.emptyList());
      }
      if (queryResult.hasInfos()) {
         Collection<OvfQueryError> queryResultInfos = queryResult.getInfos();
         result.setInformation(asOvfInfos(queryResultInfos));
      } else {
         result.setInformation(Collections.emptyList());
      }

      List<Structure> resultParams = queryResult.getParameterList();
      result.setParameters(resultParams);
      logger.debug(
            "tryInstantiate result - errors:{0}; warnings:{1}; info:{2}; parameters:{3}",
            result.getErrors(), result.getWarnings(), result.getInformation(),
            toPasswordHiddenString(result.getParameters()));

      OvfTryInstantiateResult tryInstantiateResult = new OvfTryInstantiateResult();
      tryInstantiateResult.setOvfValidationResult(result);
      tryInstantiateResult.setInstantiationOstNode(queryResult.getInstantiationOstNode());
      return finish(tryInstantiateResult);
   }

   /**
    * Joins each structure's toString output with a newline after each one. For PropertyParams,
    * every property whose type starts with "password" and has a non-empty value gets each
    * occurrence of that value in the string replaced. For example, value "abc" turns "value=abc"
    * into "value=***".
    */
   private String toPasswordHiddenString(List<Structure> structures) {
      StringBuilder sb = new StringBuilder();

      for (Structure structure : structures) {
         String structureStr = structure.toString();

         // Conversion to PropertyParams is attempted only when the structure's type name matches.
         if (structure._hasTypeNameOf(PropertyParams.class)) {
            PropertyParams propertyParams = (PropertyParams) structure._convertTo(PropertyParams.class);
            List<Property> properties = propertyParams.getProperties();
            if (properties != null) {
               for (Property property : properties) {
                  String type = property.getType();
                  if (StringUtils.isNotEmpty(type) && type.startsWith("password") && StringUtils.isNotEmpty(property.getValue())) {
                     // replace substitutes every occurrence of the value in the string, including
                     // occurrences outside the property itself.
                     structureStr = structureStr.replace(property.getValue(), "***");
                  }
               }
            }
         }

         sb.append(structureStr).append("\n");
      }

      return sb.toString();
   }

   /**
    * Each query error maps to exactly one OvfError, in iteration order.
    */
   private List<OvfError> asOvfErrors(Collection<OvfQueryError> queryErrors) {
      List<OvfError> result = new ArrayList<OvfError>(queryErrors.size());
      for (OvfQueryError queryError : queryErrors) {
         OvfError asOvfError = queryError.asOvfError();
         result.add(asOvfError);
      }
      return result;
   }

   /**
    * Each warning maps to exactly one OvfWarning, in iteration order.
    */
   private List<OvfWarning> asOvfWarnings(Collection<OvfQueryError> queryErrors) {
      List<OvfWarning> result = new ArrayList<OvfWarning>(queryErrors.size());
      for (OvfQueryError queryError : queryErrors) {
         OvfWarning asOvfWarning = queryError.asOvfWarning();
         result.add(asOvfWarning);
      }
      return result;
   }

   private List<OvfInfo> asOvfInfos(Collection<OvfQueryError> queryErrors) {
      List<OvfInfo> results = new ArrayList<OvfInfo>(queryErrors.size());
      for (OvfQueryError queryError : queryErrors) {
         // Each info becomes its own OvfInfo holding a one-element message list with that entry's
         // localizable message.
         OvfInfo result = new OvfInfo();
         List<LocalizableMessage> messages = new ArrayList<LocalizableMessage>(1);
         messages.add(queryError.getLocalizableMessage());
         result.setMessages(messages);
         results.add(result);
      }
      return results;
   }

   private void postEvent(String handle, ActivityEventListener resultFuture, String resultName,
         String eventName, Object... eventArgs) {
      // The event carries this activity, the listener and the result name so the session activity
      // can deliver its state back; phaseBegin catches the executor's ActivityNotFound raised by
      // the send below.
      RequestStateActivityEvent event = new RequestStateActivityEvent(this, resultFuture, resultName, eventName,
            eventArgs);
      executor.sendEvent(handle, ImportSessionActivity.class, event);
   }
}
