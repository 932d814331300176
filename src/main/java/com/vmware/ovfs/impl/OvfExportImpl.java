/*
 * Builds an OVF envelope for export from a VAppTree. The tree is turned recursively into nested
 * VirtualSystemCollection and VirtualSystem content and wrapped with an empty References section.
 * The envelope, tree, device URLs and flags are then passed to every config handler in turn, and
 * their results are merged. Problems are gathered in OvfResult objects instead of being thrown,
 * and a content error stops the export before any handler runs. The static beforeExport and
 * afterExport set up and clear the shared OVF 1 context around an export.
 */
package com.vmware.ovfs.impl;

import com.vmware.ovf.Ovf;
import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfMessage;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportContextImpl;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.handler.ConfigHandler;
import com.vmware.ovfs.handler.ConfigHandlerCollection;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Prepare the OVF context and process used in OVF export.
 *
 * Prepare the envelope based on VAppTree and let the config handlers
 * contribute to the exported OVF.
 *
 */
@Component
public class OvfExportImpl {

   private static final Logger logger = LoggerHelper.getLogger(OvfExportImpl.class);

   @Autowired
   private ConfigHandlerCollection configHandlers;

   public static void beforeExport() {
      Ovf.Ovf1.getInstance().setupContext();
   }

   public static void afterExport() {
      Ovf.clearContext();
   }

   /**
    * Returns only the envelope-building result when content creation fails, so handler
    * contributions are produced only for a fully built envelope.
    */
   OvfResult<EnvelopeElement> exportToOvf(VAppTree vAppTree,
                                          HttpNfcLease.DeviceUrl[] deviceUrls,
                                          List<String> flags) {

      OvfResult<EnvelopeElement> result = new OvfResult<>();

      EnvelopeElement envelope = null;
      try {
         EnvelopeElement.Builder envelopeBuilder = EnvelopeElement.builder();

         // Envelope must have at least "References"
         EnvelopeElement.References references = EnvelopeElement.References.builder().build();
         envelopeBuilder.references(references);

         // Envelope must have a "Content" section
         OvfResult<ContentElement> contentResult = createContent(vAppTree);
         result.addResult(contentResult);
         // createSystemCollection merges child errors into its own result, so an error anywhere in
         // the tree stops the export here.
         if (contentResult.hasErrors()) {
            return result;
         }
         ContentElement content = contentResult.getResult();
         envelopeBuilder.content(content);

         // Create the envelope element
         envelope = envelopeBuilder.build();
      } catch (OvfException ovfException) {
         // Builder failures arrive as an OvfException carrying issues, and they become result
         // errors instead of propagating.
         result.addErrors(ovfException.getIssues());
         return result;
      }

      OvfExportContext exportContext = new OvfExportContextImpl(envelope, vAppTree, deviceUrls, flags);
      OvfExportResult exportResult = exportToOvf(exportContext);

      // Copy errors from the OvfResult to the OvfExportResult
      exportResult.addResult(result);

      // Holds the handler contributions together with any issues recorded while the content was
      // built.
      return exportResult;
   }

   /**
    * Dispatches on isVApp. A vApp becomes a collection whose children recurse back through this
    * method, and any other node becomes a single system. For example, a vApp with two VMs yields
    * one collection holding two systems.
    */
   public OvfResult<ContentElement> createContent(VAppTree vAppTree) {
      // Content must have at least one System or System Collection.
      // If there are no virtual machines, this is represented as an empty
      // VirtualSystemCollection.
      if (vAppTree.isVApp()) {
         return createSystemCollection(vAppTree);
      } else {
         return createSystem(vAppTree);
      }
   }

   private OvfResult<ContentElement> createSystemCollection(VAppTree vAppTree) {
      OvfResult<ContentElement> result = new OvfResult<>();
      VAppTypes.ConfigSpec vAppConfigSpec = vAppTree.getVAppSpec();
      try {
         // Create VirtualSystemCollection element
         VirtualSystemCollectionElement.Builder builder = VirtualSystemCollectionElement.builder();
         String id = vAppTree.getOvfId();
         builder
               .id(id)
               .info(MsgElement.builder().build(Ovf.Ovf1.INFO, "A virtual system collection"))
               .name(vAppConfigSpec.getVApp().getName());

         // Add the child content recursively
         for (VAppTree child : vAppTree.getChildren()) {
            // A failing child is left out of the collection, but its errors still reach the
            // result. Its siblings are still built.
            OvfResult<ContentElement> childResult = createContent(child);
            result.addResult(childResult);
            if (!childResult.hasErrors()) {
               builder.content(childResult.getResult());
            }
         }

         ContentElement content = builder.build();
         // Set even when some children failed, so the result can carry both content and errors.
         result.setResult(content);
      } catch (OvfException e) {
         result.addErrors(e.getIssues());
      }

      return result;
   }

   private OvfResult<ContentElement> createSystem(VAppTree vAppTree) {
      OvfResult<ContentElement> result = new OvfResult<>();
      VirtualMachineSpec virtualMachineSpec = vAppTree.getVirtualMachineSpec();
      try {
         // Create Virtual System element
         VirtualSystemElement.Builder builder = VirtualSystemElement.builder();
         String id = vAppTree.getOvfId();
         builder
               .id(id)
               .info(MsgElement.builder().build(Ovf.Ovf1.INFO, "A Virtual system"))
               .name(virtualMachineSpec.getVm().getName());

         ContentElement content = builder.build();
         // A system gets only its id, info and name here. Further sections come from the config
         // handlers.
         result.setResult(content);
      } catch (OvfException e) {
         result.addErrors(e.getIssues());
      }

      return result;
   }

   public OvfExportResult exportToOvf(OvfExportContext context) {
      // The result is created around the same envelope the context holds.
      OvfExportResult result = new OvfExportResult(context.getEnvelope());

      // Handlers run in the collection's order. Each future is awaited before the next handler is
      // called, so this loop has at most one handler export in progress.
      for (ConfigHandler handler : configHandlers) {
         Future<OvfExportResult> future = handler.exportToOvf(context);

         try {
            // Blocks until this handler finishes. A null result means the handler contributed
            // nothing, and it is skipped.
            OvfExportResult exportResult = future.get();
            if (exportResult != null) {
               result.addResult(exportResult);
            }
         } catch (InterruptedException | ExecutionException e) {
            // A failing handler is logged and recorded as an internal error, and the loop
            // continues with the remaining handlers.
            logger.error(e, "Config handler ''{0}'' failed", handler.getClass().getSimpleName());
            OvfIssue issue = new OvfIssue(e, OvfError.INTERNAL_ERROR, OvfMessage.INTERNAL_ERROR);
            result.addError(issue);
         }
      }

      return result;
   }
}
