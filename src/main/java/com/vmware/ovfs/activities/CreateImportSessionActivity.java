/*
 * Starts an import session: it chooses a target reference and submits an ImportSessionActivity,
 * which reports the session id back through an IntermediateResultListener registered under
 * IMPORT_SESSION_FUTURE. An RP target resolves to its host, or to the target id when no host id is
 * set. A PROBE target has no reference of its own, so the datacenter list is fetched in one phase
 * and the first datacenter is used in the next. phaseComplete returns the session id with the
 * server GUID added.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@CacheResult
@TransientActivity
public class CreateImportSessionActivity extends SimpleActivity<String> {
   private static final Logger logger =
      LoggerHelper.getLogger(CreateImportSessionActivity.class);

   private static final CreateImportSessionActivity PHASES =
      Phases.of(CreateImportSessionActivity.class);

   private static final String GET_DATACENTERS_FUTURE = "getDatacenters";
   private static final String IMPORT_SESSION_FUTURE = "importSession";

   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   private TargetInfo targetInfo;
   private ImportSessionTypes.CreateSpec importParams;

   public CreateImportSessionActivity(URI clientToken, TargetInfo targetInfo,
      ImportSessionTypes.CreateSpec importParams) {
      super(clientToken, ActivityUtils.newEntityId());
      this.targetInfo = targetInfo;
      this.importParams = importParams;
   }

   public CreateImportSessionActivity() {}

   @Override
   public Phase phaseBegin() {
      // Any type other than RP or PROBE fails with an AssertionError rather than a finished error
      // result.
      switch (targetInfo.getType()) {
      case RP:
         ManagedObjectReference target = getTargetUriForRP(targetInfo);
         return createImportSession(target);
      case PROBE:
         return createProbeImportSession();
      default:
         throw new AssertionError("Unexpected type: " + targetInfo.getType());
      }
   }

   private ManagedObjectReference getTargetUriForRP(TargetInfo targetInfo) {
      String hostId = targetInfo.getHostSystemId();
      // A null or empty host id falls through to the target id.
      if (StringUtils.isNotEmpty(hostId)) {
         return IdUtils.getMoRef(URI.create(hostId));
      } else {
         // Without a host id, fall back to the target id.
         return IdUtils.getMoRef(targetInfo.getTargetId());
      }
   }

   private Phase createProbeImportSession() {
      // A probe import has no target of its own, so the first datacenter
      // is used as the target reference.
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         logger.trace("Requesting datacenters...");
         // Only the request is made while the handle is borrowed; the list is read in
         // phaseGetDatacentersResult.
         Future<List<ManagedObjectReference>> future = handle.getInventory().getDatacenters();
         registerFuture(GET_DATACENTERS_FUTURE, future);
         logger.trace("Requested datacenters");
      }
      return PHASES.phaseGetDatacentersResult();
   }

   public Phase phaseGetDatacentersResult() {
      logger.trace("Get datacenters...");
      List<ManagedObjectReference> dcMorefs;
      try {
         dcMorefs = getFutureResult(GET_DATACENTERS_FUTURE);
      } catch (ExecutionException e) {
         // A failed lookup ends the activity here, so no import session is submitted.
         return finishExecutionException(e, "Error getting datacenters");
      }
      logger.trace("Got datacenters: {0}", dcMorefs);

      // With no datacenters there is nothing to import into, so the activity finishes with
      // NotFound.
      if (dcMorefs.size() == 0) {
         com.vmware.vapi.std.errors.Error noDcError = new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.no_datacenter)
            .build();
         return finish(noDcError);
      }

      // Takes the first entry in list order; for a list of dc-1 then dc-2, dc-1 becomes the
      // target.
      ManagedObjectReference anyDcMoref = dcMorefs.iterator().next();
      logger.trace("Will use datacenter {0} as target", anyDcMoref);
      return createImportSession(anyDcMoref);
   }

   private Phase createImportSession(ManagedObjectReference target) {
      IntermediateResultListener<String> resultFuture =
         new IntermediateResultListener<>("ImportSession");
      // Registered before submission so the child's report is stored under the key phaseComplete
      // reads.
      registerFuture(IMPORT_SESSION_FUTURE, resultFuture);

      URI sessionId = getEntityIdAsUri();
      logger.trace("Submitting import activity with session {0}...", sessionId);
      ImportSessionActivity activity = new ImportSessionActivity(
         sessionId, targetInfo, importParams, target, resultFuture);
      executor.submit(activity);
      logger.trace("Submitted import activity with session {0}", sessionId);
      return PHASES.phaseComplete();
   }

   public Phase phaseComplete() {
      try {
         logger.trace("Get result of submitting import activity...");
         String sessionId = getFutureResult(IMPORT_SESSION_FUTURE);
         logger.trace("Got result of submitting import activity: {0}", sessionId);
         return finish(IdUtils.addServerGuid(sessionId));
      } catch (ExecutionException e) {
         // Any failure reported by the child becomes the activity's error unchanged; unlike the
         // export flow, nothing is translated.
         return finish(e.getCause());
      }
   }
}
