/*
 * Finds the first datastore attached to a given host whose summary reports it accessible, and
 * finishes with that datastore's reference or with an InvalidArgument error. The work runs as a
 * chain of phases. Each step borrows a vCenter handle, starts an asynchronous vSphere call into a
 * BlockingFuture, registers the future under a string key and returns the next phase, which reads
 * the result by the same key. The host's datastore list is kept in a field and walked one index at
 * a time, with one summary request per phase.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class FindAccessibleDatastoreByHostActivity extends SimpleActivity<ManagedObjectReference> {
   private static final Logger logger = LoggerHelper.getLogger(FindAccessibleDatastoreByHostActivity.class);
   /**
    * Used only to name the next phase method and its arguments in each return, so the host and the
    * current index travel between phases as arguments.
    */
   private static final FindAccessibleDatastoreByHostActivity PHASES = Phases.of(FindAccessibleDatastoreByHostActivity.class);
   /**
    * Each key links a registerFuture call to the getUncheckedFutureResult in the following phase,
    * so the two uses must match exactly.
    */
   private static final String GET_HOST_DATASTORES_FUTURE = "get-host-datastores-future";
   private static final String GET_DATASTORE_SUMMARY_FUTURE = "get-datastore-summary-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   private ManagedObjectReference hostMoref;
   /**
    * Filled by phaseGetHostDatastoresResult and read by every later step; the index passed between
    * phases points into this array.
    */
   private ManagedObjectReference[] datastores;

   public FindAccessibleDatastoreByHostActivity() {
   }

   public FindAccessibleDatastoreByHostActivity(ManagedObjectReference hostMoref) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.hostMoref = hostMoref;
   }

   @Override
   public Phase phaseBegin() {
      // The activity must be built with the one-argument constructor; the assert only checks this
      // when assertions are enabled.
      assert hostMoref != null : "The hostMoref cannot be empty.";
      return getHostDatastores(hostMoref);
   }

   private Phase getHostDatastores(ManagedObjectReference hostMoref) {
      logger.debug("Finding an accessible datastore for host {0}", hostMoref);

      // The handle is closed when the try block exits, after the request has been started and its
      // future registered; the result is read later from the future.
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         HostSystem hostSystem = handle.getInventory().getHostSystem(hostMoref);
         BlockingFuture<ManagedObjectReference[]> getHostDatastoresFuture = new BlockingFuture<>();
         hostSystem.getDatastore(getHostDatastoresFuture);
         registerFuture(GET_HOST_DATASTORES_FUTURE, getHostDatastoresFuture);
         return PHASES.phaseGetHostDatastoresResult(hostMoref);
      }
   }

   public Phase phaseGetHostDatastoresResult(ManagedObjectReference hostMoref) {
      // An empty array goes straight to the error branch, because index 0 equals length 0.
      datastores = getUncheckedFutureResult(GET_HOST_DATASTORES_FUTURE);
      return getDatastoreSummary(hostMoref, 0);
   }

   private Phase getDatastoreSummary(ManagedObjectReference hostMoref, int datastoreIndex) {
      // An index equal to the length means every datastore was tried. For example, with three
      // datastores that are all inaccessible, indices 0, 1 and 2 are checked, and the call with 3
      // finishes with the error naming the host.
      if (datastoreIndex == datastores.length) {
         final Error error = new VapiErrorBuilder(InvalidArgument.class)
                                   .append(MessageKeys.cannot_find_accessible_datastore, hostMoref)
                                   .build();
         return finish(error);
      }

      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         Datastore datastore = handle.getInventory().getDatastore(datastores[datastoreIndex]);
         BlockingFuture<Datastore.Summary> getDatastoreSummaryFuture = new BlockingFuture<>();
         datastore.getSummary(getDatastoreSummaryFuture);
         // The same key is reused for each datastore; only one summary request is outstanding at a
         // time, because the next is started only after this one's result is read.
         registerFuture(GET_DATASTORE_SUMMARY_FUTURE, getDatastoreSummaryFuture);
         return PHASES.phaseGetDatastoreSummaryResult(hostMoref, datastoreIndex);
      }
   }

   public Phase phaseGetDatastoreSummaryResult(ManagedObjectReference hostMoref, int datastoreIndex) {
      Datastore.Summary summary = getUncheckedFutureResult(GET_DATASTORE_SUMMARY_FUTURE);
      // Finishes with the reference taken from the summary, not the array entry; otherwise it
      // moves to the next index. For example, with datastores [A, B] where only B is accessible,
      // the activity finishes with B after two summary phases.
      if (summary.isAccessible()) {
         ManagedObjectReference dsMoref = summary.getDatastore();
         logger.debug("Found an accessible datastore {0} for host {1}", dsMoref, hostMoref);
         return finish(dsMoref);
      } else {
         return getDatastoreSummary(hostMoref, datastoreIndex + 1);
      }
   }

}
