/*
 * Copies descriptions between the VApp tree and OVF annotation sections. Export visits each node
 * and adds an AnnotationSection wherever the node has a non-empty description. Import copies each
 * content element's annotation onto its node, then sets the root description from the
 * NameAndProductParams annotation. Query is declared to depend on NameConfigHandler.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.AnnotationSectionElement;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfExportVisitor;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfImportVisitor;
import com.vmware.ovfs.VAppTree;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class DescriptionConfigHandler extends ConfigHandler {

   public DescriptionConfigHandler() {

   }


   public OvfExportResult exportToOvfSync(OvfExportContext ctx) {
      final OvfExportResult result = new OvfExportResult(ctx.getEnvelope());

      OvfExportVisitor.accept(ctx, new OvfExportVisitor() {

         @Override
         public void visit(VAppTree tree, ContentElement content) {
            String description = tree.getDescription();
            // A null or empty description produces no annotation section.
            if (StringUtils.isEmpty(description)) {
               return;
            }

            try {
               AnnotationSectionElement section
                     = AnnotationSectionElement.builder()
                     .annotation(description)
                     .build();
               content.addSection(section);
            } catch (OvfException ex) {
               result.addWarnings(ex.getIssues());
            }
         }
      });

      return result;
   }

   public OvfImportResult importFromOvfSync(OvfImportContext ctx) {
      OvfImportVisitor.accept(ctx, new OvfImportVisitor() {

         @Override
         public void visit(ContentElement content, VAppTree tree) {
            AnnotationSectionElement section = EnvelopeUtils.getSection(
                  content, AnnotationSectionElement.class);
            // Nodes without an annotation keep whatever description they already had.
            if (section == null || section.getAnnotation() == null) {
               return;
            }
            String description = section.getAnnotation().getTagValue();

            setDescription(tree, description);
         }
      });

      NameAndProductParams nameParam
            = getOvfParameter(ctx, NameAndProductParams.class);
      // Enforced only with Java assertions on; otherwise a missing parameter makes the next
      // getAnnotation call throw NullPointerException.
      assert nameParam != null : "No OvfNameAndProductParams in importOvf";

      // Runs after the visit, so the parameter's annotation replaces any description the visit set
      // on the root; a null annotation sets it to null.
      setDescription(ctx.getTree(), nameParam.getAnnotation());

      OvfImportResult result = new OvfImportResult(ctx.getTree());

      return result;
   }

   /**
    * A vApp node stores the description on its vApp spec, a VM node on its VM config.
    */
   private void setDescription(VAppTree tree, String description) {
      if (tree.isVApp()) {
         VAppTypes.ConfigSpec spec = tree.getVAppSpec();
         spec.getVApp().setDescription(description);
      } else {
         VirtualMachineSpec spec = tree.getVirtualMachineSpec();
         spec.getVm().setDescription(description);
      }
   }

   /**
    * Change the base class query dependsOn to NameConfigHandler.
    * Leaves all other dependsOn unchanged.
    */
   @Override
   public Collection<Class<? extends ConfigHandler>> getQueryDependsOn() {
      // Under ConfigHandlerOrderValidator.validateQueryOrder, NameConfigHandler must be in the
      // handler list and placed before this handler.
      return Collections.singleton((Class<? extends ConfigHandler>) NameConfigHandler.class);
   }
}
