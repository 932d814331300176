/*
 * Runs a recurring background job that submits a PrefetchForAllHostsActivity to the activity
 * executor and waits for it to finish. start() reads the polling interval from configuration, logs
 * it, schedules the job with a 60-second initial delay and then creates the diagnostics logger
 * used to count failed runs. Each run sets its own operation ID for its duration and restores the
 * previous one afterward. A failed run is counted and logged as a warning and does not propagate.
 */
package com.vmware.ovfs.hwconfig;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PrefetchHostService {

   private static final Logger logger = LoggerHelper.getLogger(PrefetchHostService.class);

   @Autowired
   @Qualifier("backgroundExecutorService")
   private BackgroundExecutorService backgroundExecutorService;

   @Autowired
   private ConfigurationService configurationService;

   @Autowired
   private SimpleActivityExecutor executor;

   private static final int INITIAL_DELAY_SECONDS = 60;
   private static final int DEFAULT_POLLING_INTERVAL_SECONDS = 60 * 60;
   private static final String PREFETCH_HOST_POLLING_INTERVAL_KEY = "ovf.host.fetch.interval";

   private transient DiagnosticsLogger diagnosticsLogger;

   /**
    * future.get() blocks this thread until the prefetch activity ends, so a run does not return
    * while its activity is still working.
    */
   private class PeriodicPrefetchHosts implements Runnable {
      @Override
      public void run() {
         logger.trace("Starting {0}", this.getClass().getSimpleName());
         // Both IDs are saved so the finally block can put back the caller's context even when the
         // run fails.
         String oldOpId = Activation.getOperationId();
         String oldActivationId = Activation.getActivationId();

         try {
            // Generate a new operation ID.
            String opId = String.format("PHS-%s", UUID.randomUUID().toString());
            // The activation ID is kept and only the operation ID is replaced, with "PHS-" plus a
            // random UUID, so each run's work can be told apart.
            Activation.set(oldActivationId, opId);

            ListenableFuture<Void> future = executor.submit(new PrefetchForAllHostsActivity());
            future.get();
            logger.trace("Completed {0}", this.getClass().getSimpleName());

         } catch (Exception e) {
            diagnosticsLogger.increment("errorExecutions", Unit.COUNTER);
            // An activity failure reaches here through future.get() as an ExecutionException, so
            // the cause's message is preferred because it holds the activity's own error.
            String detailMessage;
            if (e.getCause() != null) {
               detailMessage = e.getCause().getMessage();
            } else {
               detailMessage = e.getMessage();
            }

            logger.warn(
                  "Can't fetch all hosts, this may not be a concern since hosts may be "
                        + "not ready yet, please review the detail: " + detailMessage);
         } finally {
            Activation.set(oldActivationId, oldOpId);
         }
      }
   }

   public void start() {
      // The value is read in seconds under ovf.host.fetch.interval, falling back to 3600 (one
      // hour). It is stored before scheduling so the log line and the scheduled period use the
      // same number.
      setFetchIntervalInSec(configurationService.getInt(PREFETCH_HOST_POLLING_INTERVAL_KEY,
            DEFAULT_POLLING_INTERVAL_SECONDS));

      logger.info("Scheduled {0} to run every {1} {2}.", this.getClass().getSimpleName(),
            getFetchIntervalInSec(), TimeUnit.SECONDS.toString());

      // Kick off background job to fetch hosts
      backgroundExecutorService.scheduleAtFixedRate(new PeriodicPrefetchHosts(),
            INITIAL_DELAY_SECONDS, getFetchIntervalInSec(), TimeUnit.SECONDS);

      diagnosticsLogger = DiagnosticsLoggerFactory.getInstance()
            .getLogger(ComponentType.BACKGROUND_JOBS, this.getClass().getName());
   }

   public int getFetchIntervalInSec() {
      return fetchIntervalInSec;
   }

   public void setFetchIntervalInSec(int fetchIntervalInSec) {
      this.fetchIntervalInSec = fetchIntervalInSec;
   }

   /**
    * Holds 3600 until start() replaces it with the configured value.
    */
   private int fetchIntervalInSec = DEFAULT_POLLING_INTERVAL_SECONDS;
}
