// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.session;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

/** A borrowed connection to vCenter: stubs, inventory lookups, the service instance, task monitoring. */
public class VcVimHandle implements AutoCloseable {

   private static final long TASK_POLL_MS = 50;

   private static final ScheduledExecutorService TASK_POLLER =
         Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "vc-task-monitor");
            t.setDaemon(true);
            return t;
         });

   private final VimServiceLocator locator;
   private final VimStubFactory stubFactory;
   private final VcService svc;

   VcVimHandle(VimServiceLocator locator) {
      this.locator = locator;
      this.stubFactory = new VimStubFactory(locator);
      this.svc = new VcService(locator, stubFactory);
   }

   /** Nothing is held for the borrower, so there is nothing to give back. */
   @Override
   public void close() {
   }

   public VcInventory getInventory() {
      return new VcInventory(this);
   }

   public <T> T getManagedObject(Class<T> type, ManagedObjectReference ref) {
      return locator.createStub(type, ref);
   }

   /** A stub typed by the reference's own type. */
   public Object createStub(ManagedObjectReference ref) {
      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ref.getType());
      if (type == null) {
         throw new IllegalArgumentException("Unknown managed object type: " + ref);
      }
      return locator.createStub(type.getTypeClass(), ref);
   }

   public String getServerGuid() {
      return locator.getAboutInfo().getInstanceUuid();
   }

   public VcService getSvc() {
      return svc;
   }

   public VimStubFactory getServiceStubFactory() {
      return stubFactory;
   }

   public VimStubFactory getVcStubFactory() {
      return stubFactory;
   }

   /**
    * A future of the task's result: done when the task succeeds, failed with the task's error when
    * it fails. The task's info is polled.
    */
   public Future<Object> monitorTask(ManagedObjectReference taskRef) {
      Task task = getManagedObject(Task.class, taskRef);
      CompletableFuture<Object> result = new CompletableFuture<>();
      TASK_POLLER.execute(() -> poll(task, result));
      return result;
   }

   private static void poll(Task task, CompletableFuture<Object> result) {
      if (result.isDone()) {
         return;
      }
      try {
         TaskInfo info = task.getInfo();
         switch (info.getState()) {
         case success:
            result.complete(info.getResult());
            return;
         case error:
            result.completeExceptionally(info.getError() != null ? info.getError()
                  : new IllegalStateException("Task " + task._getRef() + " failed"));
            return;
         default:
            TASK_POLLER.schedule(() -> poll(task, result), TASK_POLL_MS, TimeUnit.MILLISECONDS);
         }
      } catch (RuntimeException e) {
         result.completeExceptionally(e);
      }
   }

   /**
    * Keeps the connection for a call still running after close(); the stand-in's calls need no
    * connection, so there is nothing to keep.
    */
   public void registerFuture(Future<?> future) {
   }
}
