/*
 * Reads the current state of a running import or export session activity by sending it a request
 * event and finishing with whatever that session sends back. phaseBegin makes a fresh result name,
 * sends the event with a listener future keyed by that name, and registers the future under a
 * fixed key. phaseComplete then reads that future and finishes with its value or its failure
 * cause. An unknown session handle ends the activity at once with a NotFound error naming the
 * session id.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.events.RequestStateActivityEvent;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to run back in the server, to get information of current import or export operations.
 *
 */
@TransientActivity
public class GetSessionInfoActivity<T> extends SimpleActivity<T> {

   private static final Logger logger = LoggerHelper.getLogger(GetSessionInfoActivity.class);
   /**
    * Phase proxy for this class; getPhasesProxy casts it to the caller's type parameter so phase
    * transitions stay typed.
    */
   private static final GetSessionInfoActivity<?> PHASES =
         Phases.of(GetSessionInfoActivity.class);
   private static final String GET_SESSION_INFO_FUTURE = "getSessionInfo";

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Handle of the import or export session activity
    */
   private transient String sessionId;

   /**
    * Query event name; postEvent sends "QueryImportSession" to the import session activity and any
    * other value to the export session activity.
    */
   private transient String eventName;

   /**
    * Constructor
    *
    */
   public GetSessionInfoActivity(String sessionId, String eventName) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.sessionId = sessionId;
      // Checked only when assertions are enabled, so without them an unexpected name is still sent
      // as an export query.
      assert eventName.equals("QueryImportSession")
            || eventName.equals("QueryExportSession");
      this.eventName = eventName;
   }

   public GetSessionInfoActivity() {
   }

   /**
    * Start this activity
    *
    * @return the next {@link Phase}
    */
   @Override
   public Phase phaseBegin() {
      // A new client token per call keeps this request's reply tied to its own listener rather
      // than to another query of the same session.
      String resultName = ActivityUtils.newClientToken();
      try {
         IntermediateResultListener<T> queryFuture =
               postEvent(sessionId, resultName, eventName);
         registerFuture(GET_SESSION_INFO_FUTURE, queryFuture);
      } catch (SimpleActivityExecutor.ActivityNotFound e) {
         com.vmware.vapi.std.errors.Error notFound = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, sessionId)
               .build();
         return finish(notFound);
      }

      // Going through the proxy records phaseComplete as the next phase, which runs once the
      // registered future resolves.
      return getPhasesProxy().phaseComplete();
   }

   public Phase phaseComplete() {
      try {
         logger.trace("Get result of submitting export activity...");
         T sessionInfo = getFutureResult(GET_SESSION_INFO_FUTURE);
         logger.trace("Got result of submitting export activity: {0}", sessionId);
         return finish(sessionInfo);
      } catch (ExecutionException e) {
         // Unwrapping lets the activity fail with the session's own error instead of the
         // ExecutionException wrapper.
         Throwable cause = e.getCause();
         return finish(cause);
      }
   }

   /**
    * Submit event and permit getting result
    */
   private IntermediateResultListener<T> postEvent(String handle, String resultName, String eventName, Object... eventArgs) {
      IntermediateResultListener<T> resultFuture = new IntermediateResultListener<T>(resultName);
      RequestStateActivityEvent event = new RequestStateActivityEvent(this,
            resultFuture, resultName, eventName, eventArgs);
      if ("QueryImportSession".equals(eventName)) {
         executor.sendEvent(handle, ImportSessionActivity.class, event);
      } else {
         executor.sendEvent(handle, ExportSessionActivity.class, event);
      }
      return resultFuture;
   }

   /*
    * Helper function to get proxy for PHASES.
    */
   @SuppressWarnings("unchecked")
   private GetSessionInfoActivity<T> getPhasesProxy() {
      return (GetSessionInfoActivity<T>) PHASES;
   }
}
