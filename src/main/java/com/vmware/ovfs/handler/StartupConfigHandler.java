/*
 * Copies the startup settings (order, start and stop actions, and for VMs the delays and
 * wait-for-guest flag) of each vApp's children between the vApp tree and ovf:StartupSection.
 * Export runs in two passes: GetStartupModelsVisitor walks the tree and issues one asynchronous
 * provider request per child of each vApp, tagging each future with the child's OVF ID path.
 * ApplyStartupModelReducer gathers the finished results into a map keyed by that path and walks
 * the tree again with ApplyStartupModelVisitor, which builds one StartupSection per vApp. Both
 * passes build the key with getIds, so they must walk the same tree in the same way. Import is
 * synchronous: it reads each vApp's section and stores a model on each matching child.
 */
package com.vmware.ovfs.handler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.StartupSectionElement;
import com.vmware.ovf.handler.ovf11.StartupSectionElement.Builder;
import com.vmware.ovf.handler.ovf11.StartupSectionElement.ItemElement;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfExportVisitor;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfImportVisitor;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.util.FutureUtil;
import com.vmware.ovfs.util.Reducer;
import com.vmware.vcenter.vdcs.VAppStartupModel;
import com.vmware.vcenter.vdcs.VAppStartupModel.StartAction;
import com.vmware.vcenter.vdcs.VAppStartupModel.StopAction;
import com.vmware.vcenter.vdcs.VAppStartupProvider;
import com.vmware.vdcs.util.MockedAsyncContext;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Config handler for reading and writing startup related configurations from/to
 * ovf:StartupSection.
 */
public class StartupConfigHandler extends ConfigHandler {

   /**
    * Requests the <code>VAppStartupModel</code> of every child of each vApp in the tree.
    */
   private class GetStartupModelsVisitor extends OvfExportVisitor {

      /**
       * Filled during the traversal with one future per child of each vApp node; read through
       * getFutures only after accept has returned.
       */
      private Collection<Future<Pair<List<String>, VAppStartupModel>>> futures =
            new ArrayList<Future<Pair<List<String>, VAppStartupModel>>>();

      @Override
      public void visit(final VAppTree tree, final ContentElement node,
            final Stack<VAppTree> predecessors) {

         // Only vApp nodes have children with startup settings, so VM nodes add nothing.
         if (!tree.isVApp()) {
            return;
         }

         for (VAppTree child : tree.getChildren()) {
            String vapiId = child.getVapiId();
            // Each child gets its own async context, so each request completes and is transformed
            // on its own.
            MockedAsyncContext<VAppStartupModel> asyncContext =
                  new MockedAsyncContext<VAppStartupModel>();
            // A vApp child is looked up by its own id with get, a VM child with getByVm.
            if (child.isVApp()) {
               logger.trace("Requesting startup for vApp {0}...", vapiId);
               vappStartup.get(vapiId, asyncContext);
               logger.trace("Requested startup for vApp {0}", vapiId);
            } else {
               logger.trace("Requesting startup for VM {0}...", vapiId);
               vappStartup.getByVm(vapiId, asyncContext);
               logger.trace("Requested startup for VM {0}", vapiId);
            }

            // The path is the OVF IDs of the predecessors, this vApp and the child, e.g.
            // predecessors [root] with vApp "app" and child "vm1" give ["root", "app", "vm1"]; the
            // same call in ApplyStartupModelVisitor rebuilds it as the map key.
            List<String> idPath = getIds(predecessors, tree, child);

            // Add a transformer to the future so that the obtained ID path is
            // present to the reducer later on.
            IdPathAndStartupModelTransformer transformer = new IdPathAndStartupModelTransformer(idPath);
            // The future that is kept is the transformed one, so its value carries the ID path
            // alongside the model.
            Future<Pair<List<String>, VAppStartupModel>> future = FutureUtil.transform(
                  asyncContext, transformer);

            futures.add(future);
         }
      }

      /**
       * Returns the live list, not a copy; it is complete only once the traversal has finished.
       */
      public Collection<Future<Pair<List<String>, VAppStartupModel>>> getFutures() {
         return futures;
      }
   }

   /**
    * Special function for transforming an asynchronous operation result into
    * an {@link ImmutablePair}. The pair contains the ID path associated with
    * some child entity as well as its corresponding startup model.
    */
   private static class IdPathAndStartupModelTransformer
         implements Function<VAppStartupModel, Pair<List<String>, VAppStartupModel>> {

      /**
       * Captured at request time because the provider's result does not say which child it belongs
       * to.
       */
      private final List<String> idPath;

      public IdPathAndStartupModelTransformer(List<String> idPath) {
         this.idPath = idPath;
      }

      @Override
      public Pair<List<String>, VAppStartupModel> apply(VAppStartupModel startupModel) {
         return ImmutablePair.of(idPath, startupModel);
      }
   }

   /**
    * Aggregates a collection of {@link ImmutablePair}s that contain an
    * ID path together with a {@link VAppStartupModel}. Each individual
    * startup model is then inserted into the ovf:StartupSection that
    * belongs to the ID path.
    */
   private class ApplyStartupModelReducer
         implements Reducer<Pair<List<String>, VAppStartupModel>, OvfExportResult> {

      /**
       * Kept so the reducer can walk the same tree and write into the same envelope once all
       * models are in.
       */
      private final OvfExportContext ctx;

      public ApplyStartupModelReducer(final OvfExportContext ctx) {
         this.ctx = ctx;
      }

      @Override
      public OvfExportResult reduce(
            Collection<Pair<List<String>, VAppStartupModel>> input) {

         logger.trace("Applying startup models to envelope...");
         // The result wraps the envelope that the visitor below adds sections to; conversion
         // failures are added to it as warnings.
         OvfExportResult result = new OvfExportResult(ctx.getEnvelope());
         Map<List<String>, VAppStartupModel> idPathToStartupModel =
               new HashMap<List<String>, VAppStartupModel>();

         for (Pair<List<String>, VAppStartupModel> pair : input) {
            List<String> idPath = pair.getLeft();
            VAppStartupModel startupModel = pair.getRight();
            // HashMap keys compare lists by their elements, so a path rebuilt by getIds in the
            // second pass finds this entry; if two pairs share a path, the later one wins.
            idPathToStartupModel.put(idPath, startupModel);
         }

         ApplyStartupModelVisitor visitor = new ApplyStartupModelVisitor(
               result, idPathToStartupModel);
         // A second traversal is needed because section building needs each vApp's content node,
         // which the reducer does not have.
         OvfExportVisitor.accept(ctx, visitor);
         logger.trace("Applied startup models to envelope");
         return result;
      }
   }

   /**
    * Builds one StartupSection per vApp node from the collected models and attaches it to that
    * node; conversion failures are recorded as warnings so the rest of the tree is still exported.
    */
   private class ApplyStartupModelVisitor extends OvfExportVisitor {

      private final OvfExportResult result;
      private final Map<List<String>, VAppStartupModel> idPathToStartupModel;

      public ApplyStartupModelVisitor(
            OvfExportResult result,
            Map<List<String>, VAppStartupModel> idPathToStartupModel) {
         this.result = result;
         this.idPathToStartupModel = idPathToStartupModel;
      }

      @Override
      public void visit(VAppTree tree, ContentElement node,
            Stack<VAppTree> predecessors) {

         if (!tree.isVApp()) {
            return;
         }

         // One builder per vApp, with items added in the order of the vApp's children.
         Builder builder = StartupSectionElement.builder();
         for (VAppTree child : tree.getChildren()) {
            String ovfId = child.getOvfId();
            String vapiId = child.getVapiId();
            // Must produce exactly the path built in GetStartupModelsVisitor, or the lookup below
            // misses.
            List<String> idPath = getIds(predecessors, tree, child);

            // Null means no model was collected for this child, and it gets no item in the
            // section.
            VAppStartupModel startupModel = idPathToStartupModel.get(idPath);
            if (startupModel != null) {
               logger.trace("Got startup {0} for {1}", startupModel, vapiId);
               ItemElement item = null;
               try {
                  // isVApp decides whether the VM-only delay and wait attributes are written and
                  // how some stop actions are mapped.
                  item = modelToItem(startupModel, ovfId, child.isVApp());
               } catch (OvfException ex) {
                  logger.error(ex, "Failed to add startup item for child entity: {0}", vapiId);
                  // The exception's issues become warnings instead of stopping the export.
                  result.addWarnings(ex.getIssues());
               }
               builder.item(item);
            } else {
               logger.trace("No startup for {0}", vapiId);
            }
         }

         // A failure to build or attach the section only records warnings for this vApp; other
         // vApps are still visited.
         try {
            StartupSectionElement section = builder.build();
            node.addSection(section);
         } catch (OvfException ex) {
            logger.error(ex, "Failed to add startup section for entity: {0}",
                  tree.getVapiId());
            result.addWarnings(ex.getIssues());
         }
      }
   }

   /**
    * Injected by Spring; tests can replace it through the setter.
    */
   @Autowired
   private VAppStartupProvider vappStartup;

   private static final Logger logger = LoggerHelper.getLogger(StartupConfigHandler.class);

   /**
    * Returns the Startup provider.
    */
   @VisibleForTesting
   public VAppStartupProvider getVappStartup() {
      return this.vappStartup;
   }

   /**
    * Sets the Startup provider.
    *
    * @param vappStartup
    *           the Startup provider.
    */
   @VisibleForTesting
   public void setVappStartup(final VAppStartupProvider vappStartup) {
      this.vappStartup = vappStartup;
   }

   /**
    * Get nodes path when exporting ovf:StartupSection
    *
    * @param predecessors
    * @param tree
    * @param node
    * @return the list of OVF IDs
    */
   private static List<String> getIds(
         final Collection<VAppTree> predecessors,
         final VAppTree tree, final VAppTree node) {
      // Capacity is the predecessors plus the vApp and the child.
      List<String> ids = new ArrayList<String>(predecessors.size() + 2);
      // For the Stack passed by both visitors, iteration runs from the first pushed element to the
      // last.
      for (VAppTree predecessor : predecessors) {
         ids.add(predecessor.getOvfId());
      }
      ids.add(tree.getOvfId());
      ids.add(node.getOvfId());
      return ids;
   }

   @Override
   public Future<OvfExportResult> exportToOvf(final OvfExportContext ctx) {

      // Request all startup models for each VM and vApp in the tree.
      // The startup models are then aggregated and applied to the envelope.
      GetStartupModelsVisitor startupModelsVisitor = new GetStartupModelsVisitor();
      // This pass only issues requests; it does not wait for any of them.
      OvfExportVisitor.accept(ctx, startupModelsVisitor);
      final Collection<Future<Pair<List<String>, VAppStartupModel>>> startupModelFutures =
            startupModelsVisitor.getFutures();
      // No futures means no vApp had children, e.g. a tree made of a single VM, so there is
      // nothing to write.
      if (startupModelFutures.size() > 0) {
         logger.trace("Requesting {0} startup models for export", startupModelFutures.size());

         ApplyStartupModelReducer reducer = new ApplyStartupModelReducer(ctx);
         // The reducer's result becomes the future returned to the caller, so the envelope is only
         // finished when that future completes.
         Future<OvfExportResult> future = FutureUtil.reduce(startupModelFutures, reducer);
         return future;
      }
      // Nothing to do, just delegate to base class.
      logger.trace("No startup models for export");
      return super.exportToOvf(ctx);
   }

   /**
    * Runs synchronously and changes the tree in place; the returned result wraps the same tree.
    */
   public OvfImportResult importFromOvfSync(final OvfImportContext ctx) {
      OvfImportVisitor.accept(ctx, new OvfImportVisitor() {
         @Override
         public void visit(final ContentElement node, final VAppTree tree) {
            if (!tree.isVApp()) {
               return;
            }

            // Every vApp node is expected to carry a StartupSection; the assert checks this only
            // when Java assertions are enabled.
            StartupSectionElement section = EnvelopeUtils.getSection(
                  node, StartupSectionElement.class);
            assert section != null : "No startup section on " + tree.getOvfId();
            Collection<? extends ItemElement> items = section.getItems();

            for (ItemElement item : items) {
               String ovfId = item.getId();
               // Items are matched to children by OVF ID, not by their position in the section.
               VAppTree child = tree.getChild(ovfId);
               assert child != null : "No child entity found with ID: " + ovfId;
               // isVApp decides whether the VM-only delay and wait fields are read.
               VAppStartupModel model = itemToModel(item, child.isVApp());
               child.setVAppStartupModel(model);
            }
         }
      });

      OvfImportResult result = new OvfImportResult(ctx.getTree());
      return result;
   }

   private ItemElement modelToItem(
         final VAppStartupModel model,
         final String ovfId,
         final boolean isVapp) throws OvfException {
      // A missing start order becomes 0.
      int order = optionalLongToInt(model.getStartOrder(), 0);
      String startAction = startActionToString(model.getStartAction());
      // The child's kind is passed because some stop actions are written differently for vApps.
      String stopAction = stopActionToString(model.getStopAction(), isVapp);

      ItemElement.Builder itemBuilder = ItemElement.builder()
            .id(ovfId)
            .order(order)
            .startAction(startAction)
            .stopAction(stopAction);

      // Delays and wait-for-guest are written only for VMs; missing delays become 0, and a null
      // flag becomes false through Boolean.TRUE.equals.
      if (!isVapp) {
         int startDelay = optionalLongToInt(model.getStartDelaySeconds(), 0);
         int stopDelay = optionalLongToInt(model.getStopDelaySeconds(), 0);
         boolean waitingForGuest = Boolean.TRUE.equals(model.getWaitingForGuest());
         itemBuilder
               .startDelay(startDelay)
               .stopDelay(stopDelay)
               .waitingForGuest(waitingForGuest);
      }

      ItemElement item = itemBuilder.build();
      return item;
   }

   private VAppStartupModel itemToModel(
         final ItemElement item, final boolean isVapp) {
      assert item != null;
      VAppStartupModel model = new VAppStartupModel();
      // The OVF int order is widened to the model's long.
      model.setStartOrder((long) item.getOrder());
      model.setStartAction(startActionFromString(item.getStartAction()));
      model.setStopAction(stopActionFromString(item.getStopAction()));

      // These attributes are only defined for VMs, vApps use default values.
      if (isVapp) {
         // Delays and wait flag stay unset on the model.
         return model;
      }

      model.setStartDelaySeconds((long) item.getStartDelay());
      model.setStopDelaySeconds((long) item.getStopDelay());
      model.setWaitingForGuest(item.isWaitingForGuest());
      return model;
   }

   /**
    * Null gives the default; otherwise the long is narrowed with intValue, e.g. 30L gives 30,
    * while values outside the int range wrap as Java narrowing does.
    */
   private int optionalLongToInt(final Long value, final int defaultValue) {
      if (value == null) {
         return defaultValue;
      }
      return value.intValue();
   }

   /*
    ************************************************
    * Related to <startAction> in OVF startup model.
    ************************************************
    */

   /**
    * Convert {@link StartAction} provided to OvfManager to the equivalent
    * value in OVF format.
    *
    * @param action
    *           the <code>StartAction</code> value.
    * @return the OVF string equivalent.
    */
   private String startActionToString(final StartAction action) {
      final String ovfString;
      // A missing start action is written as "powerOn".
      if (action == null) {
         return "powerOn";
      }
      switch (action.getEnumValue()) {
      case NONE:
         ovfString = "none";
         break;
      case POWER_ON: // and _UNKNOWN
      case _UNKNOWN:
         ovfString = "powerOn";
         break;
      // Only reached for an enum value other than the three handled; AssertionError is an Error,
      // so it is not caught as an OvfException warning.
      default:
         throw new AssertionError("Unexpected start-action: " + action);
      }
      return ovfString;
   }

   /**
    * Convert OVF string to <code>StartAction</code> for OvfManager.
    *
    * @param ovfString
    *           the OVF string.
    * @return the equivalent <code>StartAction</code> value.
    */
   private StartAction startActionFromString(final String ovfString) {
      assert ovfString != null : "Always expected start-action";
      final StartAction action;
      // Only "none" and "powerOn" are accepted; any other string throws AssertionError.
      switch (ovfString) {
      case "none":
         action = StartAction.NONE;
         break;
      case "powerOn":
         action = StartAction.POWER_ON;
         break;
      default:
         throw new AssertionError("Unexpected start-action string: "
               + ovfString);
      }
      return action;
   }

   /*
    ************************************************
    * Related to <stopAction> in OVF startup model.
    ************************************************
    */

   /**
    * Convert {@link StopAction} provided by OvfManager to the equivalent
    * value in OVF format.
    *
    * @param action
    *           the <code>StopAction</code> value.
    * @return the OVF string equivalent.
    */
   private String stopActionToString(final StopAction action,
         final boolean isVapp) {
      final String ovfString;
      // A missing stop action is written as "powerOff".
      if (action == null) {
         return "powerOff";
      }
      switch (action.getEnumValue()) {
      case NONE:
         ovfString = "none";
         break;
      case GUEST_SHUTDOWN:
         // vApps are written with "powerOff" here and for SUSPEND below, e.g. SUSPEND gives
         // "suspend" for a VM child but "powerOff" for a vApp child.
         ovfString = isVapp ? "powerOff" : "guestShutdown";
         break;
      case POWER_OFF: // and _UNKNOWN
      case _UNKNOWN:
         ovfString = "powerOff";
         break;
      case SUSPEND:
         ovfString = isVapp ? "powerOff" : "suspend";
         break;
      default:
         throw new AssertionError("Unexpected stop-action: " + action);
      }
      return ovfString;
   }

   /**
    * Convert OVF string to {@link StopAction} for OvfManager.
    *
    * @param ovfString
    *           the OVF string.
    * @return the equivalent <code>StopAction</code> value.
    */
   private StopAction stopActionFromString(final String ovfString) {
      assert ovfString != null : "Always expected stop-action";
      final StopAction action;
      // For VM items each of the four strings maps back to the action it came from; for a vApp
      // child GUEST_SHUTDOWN and SUSPEND were written as "powerOff" and come back as POWER_OFF.
      switch (ovfString) {
      case "none":
         action = StopAction.NONE;
         break;
      case "guestShutdown":
         action = StopAction.GUEST_SHUTDOWN;
         break;
      case "powerOff":
         action = StopAction.POWER_OFF;
         break;
      case "suspend":
         action = StopAction.SUSPEND;
         break;
      default:
         throw new AssertionError("Unexpected stop-action string: "
               + ovfString);
      }
      return action;
   }
}
