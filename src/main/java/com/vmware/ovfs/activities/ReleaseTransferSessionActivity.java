/*
 * Releases a data transfer session through the injected transfer service in two phases. phaseBegin
 * starts the asynchronous release and registers its callback future under a fixed key.
 * phaseComplete reads that future back and finishes the activity whether the release succeeded or
 * not. The session id must come from the one-argument constructor, because the no-argument one
 * leaves it null.
 */
package com.vmware.ovfs.activities;

import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This activity releases a data transfer session.
 */
public class ReleaseTransferSessionActivity extends SimpleActivity<Void> {

   private static final Logger logger =
         LoggerHelper.getLogger(ReleaseTransferSessionActivity.class);

   /**
    * Serves only to name the next phase: phaseBegin returns PHASES.phaseComplete() as its Phase
    * value.
    */
   private static final ReleaseTransferSessionActivity PHASES =
         Phases.of(ReleaseTransferSessionActivity.class);

   /**
    * Shared key: phaseBegin registers the release future under it and phaseComplete reads the
    * outcome back with it, so both must use the same string.
    */
   private static final String RELEASE_TRANSFER_SESSION_FUTURE = "releaseTransferSession";

   @Autowired
   @Qualifier("ovfTransferService")
   private TransferService transferService;

   /**
    * Data transfer session id.
    */
   private String transferSessionId;

   /**
    * Construct activity instance that will release data transfer session
    * identified by provided session id.
    */
   public ReleaseTransferSessionActivity(String transferSessionId) {
      super(ActivityUtils.newHandle(), ActivityUtils.newHandle());
      this.transferSessionId = transferSessionId;
   }

   /**
    * Convenience constructor for Spring dependency injection support.
    */
   public ReleaseTransferSessionActivity() {
   }

   public Phase phaseBegin() {
      logger.trace("Requesting release of transfer session {0}...", transferSessionId);
      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      transferService.releaseSession(transferSessionId, asyncCallback);

      // The callback future is registered so that the next phase can look up the service's outcome
      // by key.
      registerFuture(RELEASE_TRANSFER_SESSION_FUTURE, asyncCallback);
      logger.trace("Requested release of transfer session {0}", transferSessionId);

      return PHASES.phaseComplete();
   }

   public Phase phaseComplete() {
      // A failed release is only logged; finish in any case.
      try {
         logger.trace("Check result of releasing transfer session {0}...", transferSessionId);
         // The value is Void and is ignored; the call only serves to raise an ExecutionException
         // when the service reported a failure.
         getFutureResult(RELEASE_TRANSFER_SESSION_FUTURE);
         logger.trace("Releasing transfer session {0} succesful", transferSessionId);
      } catch (ExecutionException e) {
         logger.debug(e.getCause(), "Failed to release transfer session {0}", transferSessionId);
      }
      return finish();
   }
}
