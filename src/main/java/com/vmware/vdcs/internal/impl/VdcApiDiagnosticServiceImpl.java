/*
 * Serves the VDC diagnostics vAPI. Each method reports through the AsyncContext with setResult or
 * setError, except test(), which throws NotFound for an unknown key. The DB and vCenter probes
 * catch every exception and turn it into a failed TestResult with a generic Error. Three
 * connectivity checks return fixed unsuccessful results. test() and listTests() work from the
 * injected handler collection, matched by key. get, getForLogger, clear and clearAll read or reset
 * metrics held by the DiagnosticsLoggerFactory singleton. For API call profiles these are keyed by
 * opId.
 */
package com.vmware.vdcs.internal.impl;

import com.vmware.ovfs.internal.diagnostics.DiagnosticsCheckHandler;
import com.vmware.ovfs.internal.diagnostics.DiagnosticsHandlerUtil;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.vdcs.diagnostics.VdcDiagnosticServiceProvider;
import com.vmware.vdcs.diagnostics.VdcDiagnosticServiceTypes.TestDescription;
import com.vmware.vdcs.diagnostics.VdcDiagnosticServiceTypes.TestResult;
import com.vmware.vdcs.diagnostics.model.ApiCallDiagnostics;
import com.vmware.vdcs.diagnostics.model.SampledValue;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.persist.Conversation;
import com.vmware.vsphere.vcde.persist.ConversationFactoryInterface;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.springframework.beans.factory.annotation.Autowired;

public class VdcApiDiagnosticServiceImpl implements VdcDiagnosticServiceProvider {
   private static Logger LOG = LoggerHelper.getLogger(VdcApiDiagnosticServiceImpl.class.getName());

   /*
    * DB connectivity test
    */

   @Autowired
   private ConversationFactoryInterface conversationFactory;

   /*
    * VC Vim connectivity test
    */
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /*
    * Other diagnostics handlers
    */
   @Resource(name = "diagnosticsHandlerList")
   private Collection<DiagnosticsCheckHandler> diagnosticsHandlerList;

   @Override
   public void testEcho(String msg, AsyncContext<TestResult> asyncContext) {
      // The msg argument is ignored; the reply text is fixed.
      TestResult result = new TestResult();
      result.setError(null);
      result.setMsg("Hello from VDC Server!");
      result.setSuccess(true);
      asyncContext.setResult(result);

   }

   @Override
   public void testDatabaseConnectivity(AsyncContext<TestResult> asyncContext) {
      TestResult result = new TestResult();
      try {
         // try-with-resources closes the conversation even when the query fails. The outer catch
         // also covers failures in getConversation and close.
         try (Conversation conversation = this.conversationFactory.getConversation()) {
            Criteria criteria = conversation.createCriteria(SimpleActivityModel.class);
            // The returned rows are discarded; only whether the query completes matters.
            criteria.list();
            result.setError(null);
            result.setMsg("Successfully queried DB");
            result.setSuccess(true);
         }
      } catch (Exception e) {
         LOG.error(e, "Failed to execute example db query");
         // The built Error carries no message, so the cause is only in the log entry above.
         result.setError(new VapiErrorBuilder(Error.class).build());
         result.setSuccess(false);
         result.setMsg("Failed to query DB");
      }
      asyncContext.setResult(result);
   }

   @Override
   public void testVirtualCenterConnectivity(AsyncContext<TestResult> asyncContext) {
      TestResult result = new TestResult();
      // The borrowed handle is closed by try-with-resources on both paths. The getAboutinfo call
      // is the actual probe.
      try (VcVimHandle vim = this.vcVimHandleFactory.borrow()) {
         vim.getSvc().getAboutinfo();
         result.setError(null);
         result.setSuccess(true);
         result.setMsg("connected to vc @ " + vim.getSvc().getUri());
      } catch (Exception e) {
         // The exception is neither logged nor attached; the caller sees only success false and a
         // fixed message.
         result.setError(new VapiErrorBuilder(Error.class).build());
         result.setSuccess(false);
         result.setMsg("failed to connect to vc");
      }
      asyncContext.setResult(result);
   }

   @Override
   public void testInventoryServiceConnectivity(AsyncContext<TestResult> asyncContext) {
      TestResult result = new TestResult();
      // Fixed unsuccessful result with a null error, so callers get success false without an error
      // object.
      result.setError(null);
      result.setMsg("testInventoryServiceConnectivity unimplemented");
      result.setSuccess(false);
      asyncContext.setResult(result);
   }

   @Override
   public void testComponentManagerConnectivity(AsyncContext<TestResult> asyncContext) {
      TestResult result = new TestResult();
      result.setError(null);
      result.setMsg("testComponentManagerConnectivity unimplemented");
      result.setSuccess(false);
      asyncContext.setResult(result);
   }

   @Override
   public void testActivityFramework(AsyncContext<TestResult> asyncContext) {
      TestResult result = new TestResult();
      result.setError(null);
      result.setMsg("testActivityFramework unimplemented");
      result.setSuccess(false);
      asyncContext.setResult(result);
   }

   @Override
   public void test(String checkKey, Map<String, String> arguments,
         AsyncContext<TestResult> asyncContext) {
      // Argument validation runs before handler lookup, so anything it throws escapes before any
      // handler runs.
      DiagnosticsHandlerUtil.validateOptionalArguments(arguments);
      // Every handler with the key is collected, not just the first, so duplicate keys can be
      // detected.
      Collection<DiagnosticsCheckHandler> candidates = new ArrayList<>(1);
      for (DiagnosticsCheckHandler handler : this.diagnosticsHandlerList) {
         if (handler.getKey().equals(checkKey)) {
            candidates.add(handler);
         }
      }
      TestResult testResult = new TestResult();
      // With two or more matches no handler runs, and the result reports failure naming the key.
      if (candidates.size() > 1) {
         testResult.setMsg("Multiple handlers with key " + checkKey);
         testResult.setSuccess(Boolean.FALSE);
      } else if (candidates.isEmpty()) {
         // Thrown from the method instead of being set on asyncContext. A null checkKey matches no
         // handler and also ends here.
         throw new NotFound();
      } else {
         DiagnosticsCheckHandler handler = candidates.iterator().next();
         LOG.info("Running check with handler {0}...", handler);
         try {
            handler.run(arguments);
            // On success the message is left unset.
            testResult.setSuccess(Boolean.TRUE);
         } catch (Exception e) {
            String innerMessage = e.getMessage();
            String message = "Error running " + checkKey + ": " + innerMessage;
            LOG.error(e, message);
            // Only the exception's own message goes into the result, and it may be null. The log
            // adds the key, e.g. key "x" with message "boom" logs "Error running x: boom" and
            // returns "boom".
            testResult.setMsg(innerMessage);
            testResult.setSuccess(Boolean.FALSE);
         }
         LOG.info("Ran check with handler {0}", handler);
      }
      asyncContext.setResult(testResult);
   }

   @Override
   public void listTests(AsyncContext<List<TestDescription>> asyncContext) {
      // One description per handler in collection order, so handlers sharing a key appear once
      // each.
      List<TestDescription> result = new ArrayList<>(this.diagnosticsHandlerList.size());
      for (DiagnosticsCheckHandler handler : this.diagnosticsHandlerList) {
         TestDescription testDescription = new TestDescription();
         testDescription.setKey(handler.getKey());
         testDescription.setDescription(handler.getDescription());
         result.add(testDescription);
      }
      asyncContext.setResult(result);
   }

   @Override
   public void get(String opId, AsyncContext<ApiCallDiagnostics> asyncContext) {
      // Metrics are looked up under API_CALL_PROFILE for this opId.
      DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getLogger(
            ComponentType.API_CALL_PROFILE, opId);
      try {
         Map<String, String> simpleValues = diagnostics.getMetrics();
         // An empty metrics map is reported as NotFound.
         if (simpleValues.isEmpty()) {
            asyncContext.setError(new VapiErrorBuilder(NotFound.class).build());
         } else {
            ApiCallDiagnostics diag = new ApiCallDiagnostics();
            diag.setOpId(opId);
            // "unknown_api" is the fallback, replaced only when the metrics contain an "api_name"
            // entry.
            diag.setApiName("unknown_api");
            if (simpleValues.containsKey("api_name")) {
               diag.setApiName(simpleValues.get("api_name"));
            }
            // The counters are copied into a new HashMap, so the returned object does not share
            // the logger's map.
            diag.setComponentCounters(new HashMap<String, String>(simpleValues));
            asyncContext.setResult(diag);
         }
      } catch (Exception e) {
         // Any failure while reading metrics becomes an InternalServerError without detail.
         asyncContext.setError(new VapiErrorBuilder(InternalServerError.class).build());
      }
   }

   @Override
   public void getForLogger(String loggerKey, AsyncContext<Map<String, String>> asyncContext) {
      DiagnosticsLoggerFactory loggerFactory = DiagnosticsLoggerFactory.getInstance();
      // Unlike get, there is no NotFound path here; whatever getMetrics returns for this key is
      // sent back.
      DiagnosticsLogger diagnostics = loggerFactory.getOrCreateLogger(loggerKey);
      Map<String, String> metrics = diagnostics.getMetrics();
      asyncContext.setResult(metrics);
   }

   @Override
   public void clear(String opId, AsyncContext<Void> asyncContext) {
      try {
         // Null, empty or whitespace-only opIds skip clearing. The finally block still completes
         // the call.
         if (StringUtils.isBlank(opId)) {
            return;
         }
         DiagnosticsLoggerFactory.getInstance().clearLogger(ComponentType.API_CALL_PROFILE, opId);
      } catch (Exception e) {
         LOG.error(e, "Error while clearing diagnostics for opId={0}", opId);
      } finally {
         // Setting the result in finally completes the call on every path, including the early
         // return and a caught failure.
         asyncContext.setResult(null);
      }
   }

   @Override
   public void clearAll(AsyncContext<Void> asyncContext) {
      try {
         // This overload takes no opId, so it clears API_CALL_PROFILE loggers without naming a
         // single operation.
         DiagnosticsLoggerFactory.getInstance().clearLogger(ComponentType.API_CALL_PROFILE);
      } catch (Exception e) {
         LOG.error(e, "Error while clearing opId diagnostics");
      } finally {
         asyncContext.setResult(null);
      }
   }

   @Override
   public void list(AsyncContext<Map<String, SampledValue>> asyncContext) {
      // Always answers with a not_implemented error.
      asyncContext.setError(VapiErrorBuilder.build(Error.class, MessageKeys.not_implemented));
   }

   @Override
   public void getDiagnosticsValues(AsyncContext<String> asyncContext) {
      // The collector's values are returned as one JSON string.
      String values = DiagnosticsValueCollector.getInstance().getDiagnosticValuesAsJsonString();
      asyncContext.setResult(values);
   }

   @Override
   public void garbageCollect(AsyncContext<Void> asyncContext) {
      // System.gc only requests a collection; the result is set once the call returns.
      System.gc();
      asyncContext.setResult(null);
   }
}
