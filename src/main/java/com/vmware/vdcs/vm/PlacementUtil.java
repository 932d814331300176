/*
 * Builds DRS placement specs for a VM and reads the chosen host back out of a placement result.
 * getPlacementSpec fills the spec according to the placement type and always sets the type name
 * and a key derived from the VM URI. extractHostFromPlacementResult scans the recommendations for
 * the first usable host. When no host can be found, it reports this with an unchecked exception
 * that is private to this class.
 */
package com.vmware.vdcs.vm;

import com.vmware.ovfs.util.StoragePodUtil;
import com.vmware.vdcs.storagefabric.util.SFVimSpecUtil;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vim.binding.impl.vim.cluster.PlacementSpecImpl;
import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.PlacementAction;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

public class PlacementUtil {

   private static Logger LOG = LoggerHelper.getLogger(PlacementUtil.class
                                                      .getName());

   /**
    * Public entry point that passes null relocate and clone specs, so only the create and
    * reconfigure branches get a spec from it; for create, vmUri is still used for the key.
    */
   public static PlacementSpec getPlacementSpec(
         final PlacementSpec.PlacementType type, final URI vmUri,
         final ConfigSpec configSpec, final ManagedObjectReference targetDsMoref) {
      return getPlacementSpec(type,
                              vmUri,
                              configSpec,
                              null,
                              null,
                              targetDsMoref);
   }

   private static PlacementSpec getPlacementSpec(
                                                 final PlacementSpec.PlacementType type, final URI vmUri,
                                                 final ConfigSpec configSpec,
                                                 final RelocateSpec relocateSpec,
                                                 final CloneSpec cloneSpec,
                                                 final ManagedObjectReference targetDsMoref) {
      PlacementSpec ps = new PlacementSpecImpl();

      // Create has no existing VM, so no VM reference is set; the other three branches point the
      // spec at the VM named by vmUri.
      switch (type) {
         case create:
            ps.setConfigSpec(configSpec);
            // Datastore details go into the config spec only for a plain datastore; a null target
            // or a storage pod leaves the config spec as given.
            if ((targetDsMoref != null) && !StoragePodUtil.isStoragePod(targetDsMoref)) {
               String targetDsName = VdcsUtil.getDatastoreName(targetDsMoref);
               SFVimSpecUtil.fillConfigSpec(configSpec, targetDsMoref, targetDsName);
            }
            break;
         case reconfigure:
            ps.setVm(IdUtils.getMoRef(vmUri));
            ps.setConfigSpec(configSpec);
            break;
         case relocate:
            ps.setVm(IdUtils.getMoRef(vmUri));
            ps.setRelocateSpec(relocateSpec);
            break;
         case clone:
            ps.setVm(IdUtils.getMoRef(vmUri));
            ps.setCloneSpec(cloneSpec);
            break;
         // Any other placement type gets no VM or sub-spec, only the type name and key set below.
         default:
            break;
      }

      ps.setPlacementType(type.name());
      // Set placement spec key as VAPI 'canonical id'
      ps.setKey(IdUtils.toVapiId(vmUri));
      return ps;
   }

   /**
    * Extracts host managed object from DRS placement result
    *
    * @param placementResult
    *           the object containing DRS placement
    * @param subject
    *           the placed entity, reported when no host is found
    * @return - designated host managed object for this placement result
    * @throws PlacementException
    */

   public static ManagedObjectReference[] extractHostFromPlacementResult(
         final PlacementResult placementResult, final URI subject) {
      // A null result, null recommendations or an empty array all take the else branch and its
      // empty-result log.
      if (placementResult != null
          && placementResult.getRecommendations() != null
          && placementResult.getRecommendations().length != 0) {
         // Recommendations and their actions are scanned in order, and actions that are not
         // placement actions are skipped. The first placement action with a target host or a
         // relocate spec decides the result, so the returned array always has exactly one element.
         for (Recommendation rec : placementResult.getRecommendations()) {
            for (Action action : rec.getAction()) {
               if (action instanceof PlacementAction) {
                  PlacementAction placementAction = (PlacementAction) action;
                  if (placementAction.getTargetHost() != null) {
                     return new ManagedObjectReference[]{ placementAction
                           .getTargetHost() };
                  } else if (placementAction.getRelocateSpec() != null) {
                     return new ManagedObjectReference[]{ placementAction
                           .getRelocateSpec()
                           .getHost() };
                  }
               }

            }
         }
         // Reached when recommendations exist but none of them yields a host.
         LOG.error(
                   "No host could be determined from Placement result");
         throw new PlacementException(
                                      ErrorCode.NO_FEASIBLE_PLACEMENT_SOLUTION,
                                      Collections.singleton(subject));
      } else {
         LOG.error("Placement Result is empty.");
         throw new PlacementException(
                                      ErrorCode.NO_FEASIBLE_PLACEMENT_SOLUTION,
                                      Collections.singleton(subject));
      }
   }

   private enum ErrorCode {
      NO_FEASIBLE_PLACEMENT_SOLUTION, INTERNAL_ERROR
   }

   /**
    * Private, so outside callers can only catch it as a RuntimeException; for a subject URI u the
    * message reads PlacementException | ErrorCode = NO_FEASIBLE_PLACEMENT_SOLUTION subject = [u].
    */
   private static class PlacementException extends RuntimeException {
      /**
       * serialVersionUID
       */
      private static final long serialVersionUID = 1L;

      private PlacementException(ErrorCode errorCode,
                                 Collection<URI> subjects) {
         super(new StringBuilder().append("PlacementException | ErrorCode = ")
               .append(errorCode).append(" subject = ").append(subjects)
               .toString());
      }
   };

}
