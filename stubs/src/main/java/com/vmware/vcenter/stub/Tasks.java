// Stand-in for vCenter's tasks: long operations run in the background and report state, progress and result.
package com.vmware.vcenter.stub;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.binding.vmodl.fault.SystemError;

final class Tasks {

   /** The work of a task; it may report progress and should stop when the task is cancelled. */
   interface Work {
      Object run(Mo task) throws Exception;
   }

   private final Server server;
   private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "vcenter-stub-task");
      t.setDaemon(true);
      return t;
   });

   Tasks(Server server) {
      this.server = server;
   }

   ManagedObjectReference start(String name, Mo entity, Work work) {
      Mo task = server.inv.add("Task", null, "task");
      Data.Task info = new Data.Task();
      info._set("key", task.ref.getValue());
      info._set("task", task.ref);
      info.setName(name);
      info.setEntityName(entity.name());
      info._set("entity", entity.ref);
      info.setState(TaskInfo.State.queued);
      info.setCancelled(false);
      info._set("queueTime", System.currentTimeMillis());
      task.set("info", info);
      workers.execute(() -> {
         update(task, i -> i.setState(TaskInfo.State.running));
         try {
            Object result = work.run(task);
            if (info(task).isCancelled()) {
               throw new RequestCanceled("The task was canceled by a user.");
            }
            // Only queueTime is ever recorded. vCenter also fills in startTime and completeTime as
            // a task runs and ends, but these stay unset here.
            update(task, i -> {
               i.setState(TaskInfo.State.success);
               i.setProgress(100);
               i.setResult(result);
            });
         } catch (Exception e) {
            Exception fault = e instanceof MethodFault ? e : systemError(e);
            update(task, i -> {
               i.setState(TaskInfo.State.error);
               i.setError(fault);
            });
         }
      });
      return task.ref;
   }

   static TaskInfo info(Mo task) {
      return (TaskInfo) task.get("info");
   }

   /** Changes a task's info; readers always see a whole info object, never one being changed. */
   synchronized void update(Mo task, Consumer<TaskInfo> change) {
      TaskInfo info = Server.copy(info(task));
      change.accept(info);
      task.set("info", info);
   }

   void progress(Mo task, int percent) {
      update(task, i -> i.setProgress(percent));
   }

   void cancel(Mo task) {
      TaskInfo.State state = info(task).getState();
      if (state == TaskInfo.State.success || state == TaskInfo.State.error) {
         throw new InvalidState("The task has already finished");
      }
      update(task, i -> i.setCancelled(true));
   }

   ManagedObjectReference copyFile(ManagedObjectReference srcDc, String srcPath, ManagedObjectReference dstDc,
         String dstPath, boolean force) {
      server.inv.get(srcDc);
      Mo dc = server.inv.get(dstDc);
      Path source = server.pathOf(srcPath);
      Path target = server.pathOf(dstPath);
      return start("copyVirtualDisk", dc, task -> {
         if (!Files.isRegularFile(source)) {
            throw new FileFault("File " + srcPath + " was not found");
         }
         if (Files.exists(target) && !force) {
            throw new FileFault("Cannot complete the operation because the file or folder " + dstPath + " already exists");
         }
         Files.createDirectories(target.getParent());
         long size = Math.max(1, Files.size(source));
         long copied = 0;
         byte[] buffer = new byte[1 << 16];
         try (InputStream in = Files.newInputStream(source); OutputStream out = Files.newOutputStream(target)) {
            for (int n; (n = in.read(buffer)) > 0 && !info(task).isCancelled();) {
               out.write(buffer, 0, n);
               copied += n;
               progress(task, (int) (copied * 100 / size));
            }
         }
         return null;
      });
   }

   ManagedObjectReference rename(Mo entity, String newName) {
      return start("rename", entity, task -> {
         if (newName == null || newName.trim().isEmpty() || newName.length() > 80) {
            InvalidName fault = new InvalidName("The name '" + newName + "' is invalid");
            fault.setName(newName);
            throw fault;
         }
         Mo parent = server.inv.find(entity.ref("parent"));
         if (parent != null) {
            for (ManagedObjectReference sibling : parent.refs("childEntity")) {
               Mo other = server.inv.find(sibling);
               if (other != null && other != entity && newName.equals(other.name())) {
                  DuplicateName fault = new DuplicateName("The name '" + newName + "' already exists.");
                  fault.setName(newName);
                  throw fault;
               }
            }
         }
         entity.set("name", newName);
         return null;
      });
   }

   private static SystemError systemError(Exception e) {
      SystemError fault = new SystemError(e.toString());
      fault.setReason(e.getMessage());
      fault.initCause(e);
      return fault;
   }

   void close() {
      workers.shutdownNow();
   }
}
