// Stand-in for vCenter's export side: export leases of VMs, vApps and snapshots, and the snapshots themselves.
package com.vmware.vcenter.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.impl.vim.vm.device.VirtualDiskImpl;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Serves exports and snapshots of inventory VMs against files reached through server.pathOf.
 * exportEntity first checks that a VM is powered off, or that each VM reached through a vApp's
 * entity configs is; snapshot exports skip this check. It then adds one lease entry per
 * file-backed disk, keyed by entity path, controller type, bus and unit, plus an entry for the
 * NVRAM file. createSnapshot and removeSnapshot run as tasks holding the VM's lock. A snapshot
 * keeps a copy of the config and the names of the delta files it started, and removal splices
 * those files out of each disk's backing chain.
 */
final class Exports {

   private final Server server;

   Exports(Server server) {
      this.server = server;
   }

   /** exportVm, exportVApp and Snapshot.exportSnapshot: a ready lease whose URLs serve the disks. */
   ManagedObjectReference exportEntity(Mo entity) {
      Mo root = "Snapshot".equals(entity.type()) ? server.inv.get(entity.ref("vm")) : entity;
      if (!"Snapshot".equals(entity.type())) {
         requirePoweredOff(root);
      }
      Leases.Lease lease = server.leases.create(false);
      addDisks(lease, root, entity, "/");
      return server.leases.ready(lease, root.ref);
   }

   private void requirePoweredOff(Mo entity) {
      if ("VirtualMachine".equals(entity.type())) {
         if (Server.powerState(entity) != VirtualMachine.PowerState.poweredOff) {
            throw new InvalidState("The attempted operation cannot be performed in the current state (" + Server.powerState(entity) + ").");
         }
         return;
      }
      for (ManagedObjectReference child : children(entity)) {
         requirePoweredOff(server.inv.get(child));
      }
   }

   /** The children of a vApp in the order of its entity configs. */
   private static ManagedObjectReference[] children(Mo vapp) {
      EntityConfigInfo[] entities = ((VAppConfigInfo) vapp.get("vAppConfig")).getEntityConfig();
      ManagedObjectReference[] refs = new ManagedObjectReference[entities == null ? 0 : entities.length];
      for (int i = 0; i < refs.length; i++) {
         refs[i] = entities[i].getKey();
      }
      return refs;
   }

   private void addDisks(Leases.Lease lease, Mo entity, Mo source, String parentPath) {
      String path = parentPath + entity.ref.getValue() + "/";
      if (!"VirtualMachine".equals(entity.type())) {
         for (ManagedObjectReference child : children(entity)) {
            addDisks(lease, server.inv.get(child), source, path);
         }
         return;
      }
      ConfigInfo config = (ConfigInfo) ("Snapshot".equals(source.type()) ? source.get("config") : entity.get("config"));
      Map<Integer, VirtualDevice> byKey = new HashMap<>();
      for (VirtualDevice device : config.getHardware().getDevice()) {
         byKey.put(device.getKey(), device);
         if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDevice.FileBackingInfo) {
            VirtualController controller = (VirtualController) byKey.get(device.getControllerKey());
            String key = path + controller.getClass().getInterfaces()[0].getSimpleName() + controller.getBusNumber() + ":" + device.getUnitNumber();
            String fileName = ((VirtualDevice.FileBackingInfo) device.getBacking()).getFileName();
            server.leases.addDevice(lease, key, null, server.pathOf(fileName), true);
         }
      }
      String nvram = Server.nvramPath(config);
      if (nvram != null) {
         server.leases.addDevice(lease, path + "nvram", null, server.pathOf(nvram), false);
      }
   }

   /**
    * createSnapshot: freezes the VM's disks. Each disk gets a new delta file whose parent is the
    * disk's current file; the snapshot keeps the config as it was, and which delta files it started.
    */
   ManagedObjectReference createSnapshot(Mo vm, String name, String description) {
      return server.tasks.start("createSnapshot", vm, task -> {
         synchronized (vm) {
            Mo snapshot = server.inv.add("Snapshot", null, "snapshot");
            snapshot.set("vm", vm.ref);
            snapshot.set("name", name);
            snapshot.set("description", description);
            snapshot.set("createTime", System.currentTimeMillis());
            ConfigInfo config = (ConfigInfo) vm.get("config");
            snapshot.set("config", Server.copy(config));
            ConfigInfo running = Server.copy(config);
            List<String> deltas = new ArrayList<>();
            for (VirtualDevice device : running.getHardware().getDevice()) {
               if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDisk.FlatVer2BackingInfo) {
                  VirtualDisk.FlatVer2BackingInfo base = (VirtualDisk.FlatVer2BackingInfo) device.getBacking();
                  VirtualDiskImpl.FlatVer2BackingInfoImpl delta = Server.copy((VirtualDiskImpl.FlatVer2BackingInfoImpl) base);
                  delta.setFileName(deltaName(base.getFileName(), vm));
                  delta.setDeltaDiskFormat(VirtualDisk.DeltaDiskFormat.redoLogFormat.name());
                  delta.setParent(base);
                  server.touch(delta.getFileName());
                  device.setBacking(delta);
                  deltas.add(delta.getFileName());
               }
            }
            snapshot.set("deltas", deltas.toArray(new String[0]));
            vm.set("config", running);
            DataObjectImpl info = new DataObjectImpl();
            info._set("currentSnapshot", snapshot.ref);
            // The snapshot info in this stub holds only currentSnapshot, with no rootSnapshotList
            // tree of snapshots as vCenter gives.
            vm.set("snapshot", info);
            return snapshot.ref;
         }
      });
   }

   /** The next free delta file name of a disk: "[ds] vm/disk-000001.vmdk", "-000002" and so on. */
   private String deltaName(String fileName, Mo vm) {
      String base = fileName.replaceFirst("-\\d{6}\\.vmdk$", ".vmdk").replaceFirst("\\.vmdk$", "");
      for (int n = 1;; n++) {
         String candidate = String.format("%s-%06d.vmdk", base, n);
         if (!Files.exists(server.pathOf(candidate))) {
            return candidate;
         }
      }
   }

   /**
    * Snapshot.remove: takes the snapshot's delta files out of the disk chains. With consolidate,
    * what was written to a delta goes into the file below it.
    */
   ManagedObjectReference removeSnapshot(Mo snapshot, boolean consolidate) {
      Mo vm = server.inv.get(snapshot.ref("vm"));
      return server.tasks.start("removeSnapshot", snapshot, task -> {
         synchronized (vm) {
            List<String> deltas = Arrays.asList((String[]) snapshot.get("deltas"));
            ConfigInfo running = Server.copy((ConfigInfo) vm.get("config"));
            for (VirtualDevice device : running.getHardware().getDevice()) {
               if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDisk.FlatVer2BackingInfo) {
                  device.setBacking(unlink((VirtualDisk.FlatVer2BackingInfo) device.getBacking(), deltas, consolidate));
               }
            }
            vm.set("config", running);
            server.inv.remove(snapshot.ref);
            Mo latest = server.inv.ofType("Snapshot").stream().filter(s -> vm.ref.equals(s.ref("vm")))
                  .reduce((first, second) -> second).orElse(null);
            DataObjectImpl info = new DataObjectImpl();
            info._set("currentSnapshot", latest == null ? null : latest.ref);
            vm.set("snapshot", latest == null ? null : info);
            return null;
         }
      });
   }

   /** The backing chain without the given delta files. */
   private VirtualDisk.FlatVer2BackingInfo unlink(VirtualDisk.FlatVer2BackingInfo backing, List<String> deltas,
         boolean consolidate) throws IOException {
      if (backing == null) {
         return null;
      }
      VirtualDisk.FlatVer2BackingInfo parent = unlink(backing.getParent(), deltas, consolidate);
      if (!deltas.contains(backing.getFileName())) {
         backing.setParent(parent);
         return backing;
      }
      byte[] changes = Files.readAllBytes(server.pathOf(backing.getFileName()));
      if (consolidate && changes.length > 0 && parent != null) {
         // Consolidation here replaces the whole parent file with the delta's bytes, where vCenter
         // merges only the changed blocks into the parent disk.
         Files.write(server.pathOf(parent.getFileName()), changes);
      }
      delete(backing.getFileName());
      return parent;
   }

   private void delete(String datastorePath) throws IOException {
      Files.deleteIfExists(server.pathOf(datastorePath));
   }
}
