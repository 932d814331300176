/*
 * Runs a fixed set of injected customization helpers for OVF export, import and parameter query on
 * a VM or vApp tree. Export merges each helper's result into one OvfExportResult built on the
 * context envelope. Import first gives every node of the tree a customization model, then lets the
 * helpers change the tree in place, and wraps that tree in an OvfImportResult. Query has the
 * helpers add into one shared OvfParamsResult. The vCenter guest helper takes part only in query,
 * and query is declared to depend on DeploymentOptionConfigHandler.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.handler.customization.EulaCustomization;
import com.vmware.ovfs.handler.customization.InstallBootCustomization;
import com.vmware.ovfs.handler.customization.IpAssignmentCustomization;
import com.vmware.ovfs.handler.customization.ProductCustomization;
import com.vmware.ovfs.handler.customization.VcenterGuestCustomization;
import com.vmware.vcenter.vdcs.VAppCustomizationModel;
import com.vmware.vcenter.vdcs.VmCustomizationSettingsModel;

import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Customizes an entity (VM or virtual app).  Delegates to the following
 * customizations:
 * - EULA
 * - install boot
 * - IP assignment
 * - product
 * - vCenter guest
 */
public class CustomizationConfigHandler
      extends ConfigHandler {

   @Autowired
   private EulaCustomization eulaCustomization;

   @Autowired
   private IpAssignmentCustomization ipAssignmentCustomization;

   @Autowired
   private InstallBootCustomization installBootCustomization;

   @Autowired
   private ProductCustomization productCustomization;

   @Autowired
   private VcenterGuestCustomization vcenterGuestCustomization;

   /**
    * Sub-results are merged in the order EULA, install boot, IP assignment, product; the vCenter
    * guest helper contributes nothing on export.
    */
   public OvfExportResult exportToOvfSync(OvfExportContext ctx) {
      final OvfExportResult result = new OvfExportResult(ctx.getEnvelope());

      OvfExportResult subResult = eulaCustomization.exportToOvf(ctx);
      result.addResult(subResult);

      subResult = installBootCustomization.exportToOvf(ctx);
      result.addResult(subResult);

      subResult = ipAssignmentCustomization.exportToOvf(ctx);
      result.addResult(subResult);

      subResult = productCustomization.exportToOvf(ctx);
      result.addResult(subResult);

      return result;
   }

   public OvfImportResult importFromOvfSync(OvfImportContext ctx) {
      // Runs before any helper, so each helper finds a non-null customization model on every node
      // of the tree.
      ensureCustomizationSettings(ctx.getTree());

      eulaCustomization.importFromOvf(ctx);

      installBootCustomization.importFromOvf(ctx);

      ipAssignmentCustomization.importFromOvf(ctx);

      productCustomization.importFromOvf(ctx);

      // Built after all helpers have run, wrapping the same tree they modified in place.
      OvfImportResult result = new OvfImportResult(ctx.getTree());

      return result;
   }

   /**
    * Walks the tree recursively. A vApp node gets an empty VAppCustomizationModel if it has none,
    * and then each child is visited. A VM node gets an empty VmCustomizationSettingsModel if it
    * has none. Existing models are kept, so a second call changes nothing.
    */
   private void ensureCustomizationSettings(VAppTree tree) {
      if(tree.isVApp()) {
         VAppCustomizationModel customization
               = tree.getVAppSpec().getCustomization();
         if (customization == null) {
            customization = new VAppCustomizationModel();
            tree.getVAppSpec().setCustomization(customization);
         }
         // Recursion descends only from vApp nodes; VM nodes are treated as leaves.
         for (VAppTree child : tree.getChildren()) {
            ensureCustomizationSettings(child);
         }
      }
      else {
         VmCustomizationSettingsModel settings
               = tree.getVirtualMachineSpec().getCustomizationSettings();
         if(settings == null) {
            settings = new VmCustomizationSettingsModel();
            tree.getVirtualMachineSpec().setCustomizationSettings(settings);
         }
      }
   }

   @Override
   public OvfParamsResult queryOvfSync(OvfParamsContext ctx) {
      // One result object is passed to every helper so their parameters and errors accumulate
      // together, in the order EULA, IP assignment, product, vCenter guest; install boot takes no
      // part in query.
      OvfParamsResult result = new OvfParamsResult();
      eulaCustomization.queryOvf(ctx, result);
      ipAssignmentCustomization.queryOvf(ctx, result);
      productCustomization.queryOvf(ctx, result);
      vcenterGuestCustomization.queryOvf(ctx, result);
      return result;
   }

   /**
    * Setters exist for four of the helpers; vcenterGuestCustomization has none here and is filled
    * only by field injection.
    */
   public void setEulaCustomization(EulaCustomization eulaCustomization) {
      this.eulaCustomization = eulaCustomization;
   }

   public void setInstallBootCustomization(
         InstallBootCustomization installBootCustomization) {
      this.installBootCustomization = installBootCustomization;
   }

   public void setIpAssignmentCustomization(
         IpAssignmentCustomization ipAssignmentCustomization) {
      this.ipAssignmentCustomization = ipAssignmentCustomization;
   }

   public void setProductCustomization(
         ProductCustomization productCustomization) {
      this.productCustomization = productCustomization;
   }

   /**
    * Change the base class query dependsOn to DeploymentOptionConfigHandler.
    * Leaves all other dependsOn unchanged.
    */
   @Override
   public Collection<Class<? extends ConfigHandler>> getQueryDependsOn() {
      // Under ConfigHandlerOrderValidator.validateQueryOrder, this requires
      // DeploymentOptionConfigHandler to be in the handler list and placed before this handler.
      return Collections.singleton(DeploymentOptionConfigHandler.class);
   }
}
