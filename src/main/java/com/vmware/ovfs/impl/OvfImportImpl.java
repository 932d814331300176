/*
 * Computes the result of importing an OVF envelope. Scale-out parameters are applied to the
 * envelope first, and a vApp tree is derived from the scaled envelope. Both are packed with the
 * caller's parameters, flags, target and instantiation node into one import context. Each
 * post-scale-out config handler then receives that context, and its result is merged into a single
 * import result. A handler that fails adds an internal error instead of stopping the import.
 */
package com.vmware.ovfs.impl;

import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfMessage;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportContextImpl;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.handler.ConfigHandler;
import com.vmware.ovfs.handler.ConfigHandlerCollection;
import com.vmware.ovfs.scaleout.ApplyScaleOutException;
import com.vmware.ovfs.scaleout.ScaleOutTransformer;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.DeploymentOptionParams;
import com.vmware.vcenter.ovf.ScaleOutParams;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OvfImportImpl {
   private static final Logger logger = LoggerHelper.getLogger(OvfImportImpl.class);

   @Autowired
   private ConfigHandlerCollection configHandlers;

   OvfImportResult importFromOvf(
         EnvelopeElement envelope,
         List<Structure> params,
         List<String> flags,
         TargetInfo targetInfo,
         OvfConsumer.OstNode instantiationOstNode)
         throws ApplyScaleOutException {
      // getOvfParameter picks the ScaleOutParams entry out of params; from this point the scaled
      // envelope, not the input one, feeds both the tree and the context.
      ScaleOutParams scaleOutParams = OvfCommons.getOvfParameter(params, ScaleOutParams.class);
      EnvelopeElement envelopeScaledOut = ScaleOutTransformer.applyScaleOut(envelope,
            scaleOutParams);

      VAppTree tree = VAppTreeFactory.createVAppTree(envelopeScaledOut.getContent());

      OvfImportContext importCtx = new OvfImportContextImpl(envelopeScaledOut, tree, params, flags,
            targetInfo, instantiationOstNode);
      DeploymentOptionParams deploymentParams =
            OvfCommons.getOvfParameter(params, DeploymentOptionParams.class);
      // Without deployment option parameters the configuration is set to the empty string rather
      // than left unset.
      if (deploymentParams != null) {
         importCtx.setConfiguration(deploymentParams.getSelectedKey());
      } else {
         importCtx.setConfiguration("");
      }

      return importFromOvf(importCtx);
   }

   /**
    * The merged result starts from the context's vApp tree; each handler's result is added in
    * turn.
    */
   private OvfImportResult importFromOvf(OvfImportContext ctx) {
      OvfImportResult result = new OvfImportResult(ctx.getTree());
      for (ConfigHandler handler : configHandlers.getConfigHandlersPostScaleout()) {
         // Each future is awaited before the next handler is asked, so handlers run one after
         // another in the collection's order.
         Future<OvfImportResult> future = handler.importFromOvf(ctx);
         try {
            OvfImportResult subResult = future.get();
            // A handler that returns null adds nothing to the result.
            if (subResult != null) {
               result.addResult(subResult);
            }
         } catch (InterruptedException | ExecutionException e) {
            // A failed handler is recorded as an error; the remaining handlers still run.
            logger.error(e, "Config handler ''{0}'' failed", handler.getClass().getSimpleName());
            OvfIssue issue = new OvfIssue(e, OvfError.INTERNAL_ERROR,
                  OvfMessage.INTERNAL_ERROR);
            result.addError(issue);
         }
      }
      return result;
   }
}
