/*
 * Starts an export session: it resolves the export target, rejects unsupported content types, and
 * submits an ExportSessionActivity to the executor to do the export. The two activities share an
 * IntermediateResultListener registered as this activity's future, through which the submitted
 * activity reports the session id. phaseComplete reads that id and returns it with the server GUID
 * added, turning an InvalidArgument fault into a NotFound error.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.util.ExportUtil;
import com.vmware.ovfs.util.IntermediateResultListener;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.external.ContentLibrary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

@CacheResult
@TransientActivity
public class CreateExportSessionActivity extends SimpleActivity<String> {
   private static final Logger logger =
      LoggerHelper.getLogger(CreateExportSessionActivity.class);

   private static final CreateExportSessionActivity PHASES =
      Phases.of(CreateExportSessionActivity.class);

   private static final String EXPORT_SESSION_FUTURE = "exportSession";

   @Autowired
   private SimpleActivityExecutor executor;

   private ExportSessionTypes.SourceInfo sourceInfo;
   private ExportSessionTypes.CreateSpec exportParams;

   /**
    * Either the content library from the spec or the entity from sourceInfo. phaseComplete also
    * names it in its NotFound error.
    */
   private ManagedObjectReference target;

   public CreateExportSessionActivity(URI clientToken,
      ExportSessionTypes.SourceInfo sourceInfo,
      ExportSessionTypes.CreateSpec exportParams) {
      super(clientToken, ActivityUtils.newEntityId());
      this.sourceInfo = sourceInfo;
      this.exportParams = exportParams;
   }

   public CreateExportSessionActivity() {}

   @Override
   public Phase phaseBegin() {
      // A content library in the spec takes precedence, and sourceInfo is then not used to pick
      // the target.
      if (exportParams.getContentLibrary() != null) {
         try {
            target = IdUtils.toMoRef(ContentLibrary.class, exportParams.getContentLibrary(),
               null);
         } catch (IllegalArgumentException e) {
            // An id that cannot be converted to a ContentLibrary reference ends the activity with
            // NotFound instead of throwing.
            com.vmware.vapi.std.errors.Error notFound = new VapiErrorBuilder(NotFound.class).append(
               MessageKeys.object_not_found, exportParams.getContentLibrary()).build();
            return finish(notFound);
         }
      } else {
         target = ExportUtil.getEntityRef(sourceInfo);
      }
      // Checked after target resolution, so a spec with an unparsable library id and OVA_TARGET
      // finishes with NotFound, not InvalidArgument.
      if (exportParams.getTargetContentType() ==
         ExportSessionTypes.TargetContentType.OVA_TARGET) {
         com.vmware.vapi.std.errors.Error invalidArgument = VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.unsupported_export_target_content_type, exportParams.getTargetContentType());
         return finish(invalidArgument);
      }
      IntermediateResultListener<String> resultListener =
         new IntermediateResultListener<>("ExportSession");
      // Registered before submission so the child's report is stored under the key phaseComplete
      // reads.
      registerFuture(EXPORT_SESSION_FUTURE, resultListener);
      // This activity's own entity id becomes the session id of the submitted export activity.
      URI sessionId = getEntityIdAsUri();
      logger.trace("Submitting export activity with session {0}...", sessionId);
      ExportSessionActivity activity = new ExportSessionActivity(sessionId, sourceInfo,
         exportParams, target, resultListener);
      executor.submit(activity);
      logger.trace("Submitted export activity with session {0}", sessionId);
      return PHASES.phaseComplete();
   }

   public Phase phaseComplete() {
      try {
         logger.trace("Get result of submitting export activity...");
         String sessionId = getFutureResult(EXPORT_SESSION_FUTURE);
         logger.trace("Got result of submitting export activity: {0}", sessionId);
         return finish(IdUtils.addServerGuid(sessionId));
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         // The child reports a bad target as a vmodl InvalidArgument, which is surfaced to callers
         // as NotFound for the target.
         if (cause instanceof com.vmware.vim.binding.vmodl.fault.InvalidArgument) {
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, target)
               .build();
            return finish(error);
         } else {
            // Any other cause becomes the activity's error unchanged.
            return finish(cause);
         }
      }
   }
}
