/*
 * Cancels a set of storage recommendations on the vCenter server through its
 * StorageResourceManager, as a two-phase activity. phaseBegin borrows a VIM handle and builds a
 * StorageResourceManager stub from the service instance content. It then starts the asynchronous
 * cancelRecommendation call with the stored keys and registers that call's future under a fixed
 * name. phaseEnd logs the same keys and finishes the activity.
 */
package com.vmware.vdcs.vm.activities;

import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.NamedFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter;

import java.util.Collection;

import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is a generic activity which is used to cancel the recommendations.
 *
 */
public class CancelStorageRecommendationActivity extends SimpleActivity<Void> {
   /**
    * Phase methods called on this instance, as in PHASES.phaseEnd(), name the phase for the
    * toolkit to run next.
    */
   private static final CancelStorageRecommendationActivity PHASES = Phases
            .of(CancelStorageRecommendationActivity.class);

   /**
    * Name under which the cancel call's future is registered with the activity.
    */
   private static final String FUTURE_CANCEL_RECOMMENDATIONS =
            "cancelRecommendations";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Transient
   private final VimActivityAdapter vimActivityAdapter =
            new VimActivityAdapter(this);

   /**
    * Keys handed to cancelRecommendation; the no-argument constructor leaves this null.
    */
   private Collection<String> recommendationKeys;

   /**
    * Constructor..
    *
    * @param recommendationKeys Recommendation keys to be cancelled.
    */
   public CancelStorageRecommendationActivity(
            Collection<String> recommendationKeys) {
      // Each new activity gets a fresh handle and a fresh entity id rather than one tied to a VM.
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.recommendationKeys = recommendationKeys;
   }

   /**
    * Constructor..
    */
   public CancelStorageRecommendationActivity() {
      super();
   }

   /**
    * Cancel the recommendations.
    */
   @Override
   @SneakyThrows
   public Phase phaseBegin() {
      // The borrowed handle is closed when the block ends, after the cancel call has been issued
      // and its future registered, which can be before the call completes.
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {

         ServiceInstanceContent siContent =
                  handle.getSvc().getServiceInstanceContent();
         ManagedObjectReference srmMoRef =
                  siContent.getStorageResourceManager();
         StorageResourceManager srm =
                  vimActivityAdapter.createStub(StorageResourceManager.class,
                                                srmMoRef,
                                                handle);

         // The server call takes an array, so the collection is copied; keys {a, b} give a
         // two-element array in the collection's iteration order.
         String[] keys =
                  recommendationKeys
                           .toArray(new String[recommendationKeys.size()]);
         Future<Void> f = new NamedFuture<>(FUTURE_CANCEL_RECOMMENDATIONS);
         getLogger().debug("Cancelling recommendations {0}...",
                           recommendationKeys);

         // Asynchronous: the outcome is delivered through f rather than returned here.
         srm.cancelRecommendation(keys, f);
         registerFuture(FUTURE_CANCEL_RECOMMENDATIONS, f);
      }
      return PHASES.phaseEnd();
   }

   //TODO - handle cancel failure

   /**
    * All the recommendations are cancelled.
    */
   @SuppressWarnings("unused")
   public Phase phaseEnd() {
      // Logs the same keys that were passed to cancelRecommendation.
      getLogger().debug("Cancelled recommendations {0}",
                        recommendationKeys);
      // finish() with no argument completes this Void activity.
      return finish();
   }
}
