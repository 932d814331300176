/*
 * Runs a diagnostic that renames a datacenter to the name it already has, then checks that task
 * monitoring reports the rename as finished within 120 seconds. run borrows a vim handle from the
 * injected factory and picks the datacenter from the DataCenterId argument, or else the first one
 * in inventory. It then starts the rename and waits on the future returned by monitorTask. A
 * timeout or interrupt fails the check with a RuntimeException, while a task that ends in error
 * still passes, because only the completion notice is checked.
 */
package com.vmware.ovfs.internal.diagnostics;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Diagnostics check that renames a datacenter to its own name and waits
 * until the monitored rename task completes.
 */
public class MonitorTaskDiagnosticsCheckHandler implements DiagnosticsCheckHandler {

    /**
     * Logger
     */
    private static final Logger logger = LoggerHelper.getLogger(MonitorTaskDiagnosticsCheckHandler.class);

    /**
     * Injected by Spring and must be set before run is called, since each run borrows its handle
     * from it.
     */
    @Autowired
    private VcVimHandleFactory vcVimHandleFactory;


    @Override
    public String getKey() {
        return "monitorTask";
    }


    @Override
    public String getDescription() {
        return "Check that monitorTask finishes";
    }


    /**
     * Blocks until the inventory's datacenter list arrives, then returns its first entry; an empty
     * or null list fails the check.
     */
    private ManagedObjectReference getAnyDatacenter(VcVimHandle vim) {
        VcInventory inventory = vim.getInventory();
        Future<List<ManagedObjectReference>> dcListFuture = inventory.getDatacenters();
        List<ManagedObjectReference> dcMoRefs;
        try {
            dcMoRefs = dcListFuture.get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        }

        if (CollectionUtils.isEmpty(dcMoRefs)) {
            throw new RuntimeException("No datacenters");
        }

        return dcMoRefs.get(0);
    }


    @Override
    @SneakyThrows
    public void run(Map<String, String> arguments) {
        // try-with-resources returns the borrowed handle on every path, including the
        // RuntimeExceptions thrown below.
        try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
            ManagedObjectReference dcMoRef = null;

            String dataCenterId = DiagnosticsHandlerUtil.getDataCenterId(arguments);
            // An explicit DataCenterId takes precedence; otherwise any datacenter is enough for
            // this check.
            if (dataCenterId != null) {
                dcMoRef = IdUtils.getMoRef(dataCenterId);
            } else {
                dcMoRef = getAnyDatacenter(vim);
            }

            Datacenter dc = vim.getManagedObject(Datacenter.class, dcMoRef);
            String dcName = dc.getName();

            ManagedObjectReference taskMoRef;
            logger.debug("Starting task to rename datacenter {0}...", dcMoRef);
            try {
                // Passing the current name leaves the name as it was, yet still yields a task
                // reference to monitor.
                taskMoRef = dc.rename(dcName);
            } catch (DuplicateName | InvalidName ex) {
                throw new RuntimeException("dc.rename error", ex);
            }
            logger.debug("Started task to rename datacenter {0}...", dcMoRef);

            Future<Object> taskFuture = vim.monitorTask(taskMoRef);

            logger.debug("Waiting for task on {0}...", dcMoRef);
            try {
                // Waits at most 120 seconds, and the check passes once the future completes,
                // whether normally or exceptionally.
                taskFuture.get(120, TimeUnit.SECONDS);
            } catch (TimeoutException ex) {
                throw new RuntimeException("Wasn't notified about task completion");
            } catch (InterruptedException ex) {
                throw new RuntimeException("Interrupted");
            } catch (ExecutionException ex) {
                // the task completed, even if it failed
            }
            logger.debug("Waited for task on {0}", dcMoRef);
        }
    }

}
