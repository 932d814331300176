/*
 * Previews an OVF export by computing which files the export would produce, without transferring
 * any data. phaseBegin submits a CreateVAppTreeForExportActivity, and phaseGetVAppTreeResult reads
 * the resulting tree. previewExport then builds an envelope with empty references and generated
 * content, and exports it through a context whose device URLs are PreviewDeviceUrl placeholders
 * rather than lease URLs. PreviewExportUtil turns the context and export result into the Preview's
 * file list.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportContextImpl;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.impl.OvfExportImpl;
import com.vmware.ovfs.impl.PreviewDeviceUrl;
import com.vmware.ovfs.util.ExportUtil;
import com.vmware.ovfs.util.PreviewExportUtil;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ExportSessionTypes.Preview;
import com.vmware.vcenter.ovf.ExportSessionTypes.PreviewFile;
import com.vmware.vcenter.ovf.ExportSessionTypes.PreviewSpec;
import com.vmware.vcenter.ovf.ExportSessionTypes.SourceInfo;
import com.vmware.vcenter.ovf.ExportSessionTypes.TargetType;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

/** Simple Activity wrapper for previewing an OVF export.
 *
 */
@TransientActivity
public class PreviewExportActivity extends SimpleActivity<Preview> {

  private static final Logger logger =  LoggerHelper.getLogger(PreviewExportActivity.class);
  private static final PreviewExportActivity PHASES = Phases.of(PreviewExportActivity.class);

  /**
   * Key under which the tree-creation future is registered and read back.
   */
  private static final String CREATE_VAPP_TREE_FUTURE =  "createVAppTree";

  private SourceInfo sourceInfo;
  private PreviewSpec previewSpec;

  @Autowired
  private SimpleActivityExecutor executor;

  @Autowired
  private OvfExportImpl ovfExport;

  public PreviewExportActivity(SourceInfo sourceInfo,
                               PreviewSpec previewSpec) {
    // Each preview gets a fresh handle and entity id.
    super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
    this.sourceInfo = sourceInfo;
    this.previewSpec = previewSpec;
  }

  public PreviewExportActivity() {
    super();
  }

  @Override
  public Phase phaseBegin() {
    logger.trace("Requesting creation of tree for {0}...", sourceInfo);
    ManagedObjectReference vAppRef = ExportUtil.getEntityRef(sourceInfo);
    TargetType targetType = previewSpec.getTargetType();
    // A spec without a target type is previewed as a download.
    if (targetType == null) {
      targetType = TargetType.DOWNLOAD_TARGET;
    }
    CreateVAppTreeForExportActivity treeCreator
      = new CreateVAppTreeForExportActivity(vAppRef, targetType);
    Future<VAppTree> future = executor.submit(treeCreator);
    registerFuture(CREATE_VAPP_TREE_FUTURE, future);
    logger.trace("Requested creation of tree for {0}", sourceInfo);
    return PHASES.phaseGetVAppTreeResult();
  }

  public Phase phaseGetVAppTreeResult() {
    VAppTree tree;
    try {
      logger.trace("Get tree for {0}...", sourceInfo);
      tree = getFutureResult(CREATE_VAPP_TREE_FUTURE);
      logger.trace("Got tree for {0}: {1}", sourceInfo, tree);
    } catch (ExecutionException e) {
      // A failed tree creation ends the activity here, so previewExport only runs with a tree.
      return finishExecutionException(e, "Failed to get tree for {0}", sourceInfo);
    }
    return previewExport(tree);
  }

  /**
   * Maps each issue to its localizable message and wraps them all in an InternalServerError; the
   * issues are logged first.
   */
  private com.vmware.vapi.std.errors.Error createError(Collection<OvfIssue> issues) {
    logger.error("Error generating preview for export of {0}: {1}", sourceInfo, issues);
    List<LocalizableMessage> messages = new ArrayList<>(issues.size());
    for (OvfIssue issue : issues) {
      messages.add( issue.getLocalizableMessage() );
    }
    com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InternalServerError.class, messages);
    return error;
  }

  private EnvelopeElement createEnvelope(VAppTree tree) {
    EnvelopeElement.Builder builder = EnvelopeElement.builder();

    try {
      EnvelopeElement.References refs;
      // The references are built empty; the envelope starts with no file references.
      refs = EnvelopeElement.References.builder().build();
      builder.references(refs);

      OvfResult<ContentElement> result = ovfExport.createContent(tree);
      // Errors reported in the result are turned into a thrown error just like an OvfException, so
      // a partial envelope is never built.
      if (result.hasErrors()) {
        Collection<OvfIssue> errors = result.getErrors();
        com.vmware.vapi.std.errors.Error error = createError(errors);
        throw error;
      }

      builder.content( result.getResult());
    } catch (OvfException ex) {
      Collection<OvfIssue> errors = ex.getIssues();
      com.vmware.vapi.std.errors.Error error = createError(errors);
      throw error;
    }

    EnvelopeElement envelope = builder.build();
    return envelope;
  }

  /**
   * Returns an empty list instead of null when the spec has no export flags.
   */
  private List<String> getExportFlags() {
    List<String> exportFlags = previewSpec.getExportFlags();
    if (exportFlags != null) {
      return exportFlags;
    }
    return Collections.<String>emptyList();
  }

  /**
   * Lets the export run without a real lease. The device URL array is empty, and every device key
   * gets a PreviewDeviceUrl built from that key.
   */
  private class PreviewOvfExportContext extends OvfExportContextImpl {
    public PreviewOvfExportContext(final EnvelopeElement envelope,
        final VAppTree tree) {
      super(envelope,
            tree,
            new HttpNfcLease.DeviceUrl[0],
            PreviewExportActivity.this.getExportFlags() );
    }

    @Override
    public HttpNfcLease.DeviceUrl getDeviceUrl(String deviceKey) {
      return new PreviewDeviceUrl(deviceKey);
    }
  }

  /** Makes a throw-away export to compute the list of files
   * the export would produce.
   */
  private Phase previewExport(VAppTree tree) {
    logger.trace("Make throw-away export of {0}...", tree);
    OvfExportResult exportResult;

    // beforeExport and afterExport bracket the export, and the finally block ensures afterExport
    // runs even when createEnvelope or exportToOvf throws.
    OvfExportImpl.beforeExport();
    OvfExportContext exportCtx = null;
    try {
      EnvelopeElement envelope = createEnvelope(tree);
      exportCtx = new PreviewOvfExportContext(envelope, tree);
      exportResult = ovfExport.exportToOvf(exportCtx);
    } finally {
      OvfExportImpl.afterExport();
    }

    logger.trace("Made throw-away export of {0}", tree);

    // Reached only when the try block completed, so exportCtx and exportResult are both set here.
    List<PreviewFile> files = PreviewExportUtil.getFiles(exportCtx, exportResult);

    Preview result = new Preview();
    result.setFiles(files);
    return finish(result);
  }
}
