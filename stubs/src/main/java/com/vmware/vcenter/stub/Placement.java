// Stand-in for vCenter's DRS and Storage DRS placement: ClusterComputeResource.placeVm and StorageResourceManager.recommendDatastores.
package com.vmware.vcenter.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Answers the two placement calls from inventory counts and free space: placeVm filters the
 * candidate hosts and returns one recommendation, and recommendDatastores filters the pod's
 * datastores and records its recommendation's key so cancelRecommendation can drop it.
 */
final class Placement {

   private final Server server;
   private final AtomicInteger nextKey = new AtomicInteger(1);
   private final Set<String> pending = ConcurrentHashMap.newKeySet();

   Placement(Server server) {
      this.server = server;
   }

   /** placeVm: the host with the fewest VMs among the candidates, and for each disk an accessible datastore. */
   PlacementResult placeVm(Mo cluster, PlacementSpec spec) {
      List<ManagedObjectReference> clusterHosts = Arrays.asList(cluster.refs("host"));
      List<Mo> candidates = new ArrayList<>();
      for (ManagedObjectReference ref : spec.getHosts() != null ? spec.getHosts() : cluster.refs("host")) {
         Mo host = server.inv.get(ref);
         if (!clusterHosts.contains(host.ref)) {
            throw Imports.invalidArgument("hosts", "Host " + host.name() + " is not part of cluster " + cluster.name());
         }
         candidates.add(host);
      }
      List<Integer> disks = diskKeys(spec.getConfigSpec(), spec.getVm());
      Data.Placement result = new Data.Placement();
      Set<String> networks = networkNames(spec.getConfigSpec());
      // The host is chosen by VM count alone, and the datastore in roomiest by free space alone,
      // whereas vCenter DRS also weighs CPU and memory load.
      Mo host = candidates.stream().filter(h -> h.refs("datastore").length > 0)
            .filter(h -> Arrays.stream(h.refs("network")).map(n -> server.inv.get(n).name()).collect(Collectors.toSet()).containsAll(networks))
            .min(Comparator.comparingInt(h -> h.refs("vm").length)).orElse(null);
      if (host == null) {
         result.setDrsFault(fault("No host in cluster " + cluster.name() + " is compatible with the virtual machine"));
         return result;
      }
      Mo datastore = roomiest(Arrays.asList(host.refs("datastore")));
      Data.Relocate relocate = new Data.Relocate();
      relocate.setHost(host.ref);
      relocate._set("datastore", datastore.ref);
      relocate.setDisk(disks.stream().map(key -> locator(key, datastore)).toArray(RelocateSpec.DiskLocator[]::new));
      Data.PlaceAction action = new Data.PlaceAction();
      action.setTargetHost(host.ref);
      action.setRelocateSpec(relocate);
      action._set("vm", spec.getVm());
      result.setRecommendations(new Recommendation[] { recommendation(action, cluster.ref) });
      return result;
   }

   /** recommendDatastores: the accessible datastore of the pod with the most free space, for the VM home and the disks. */
   StoragePlacementResult recommendDatastores(StoragePlacementSpec spec) {
      PodSelectionSpec podSpec = spec.getPodSelectionSpec();
      Mo pod = server.inv.get(podSpec.getStoragePod());
      List<ManagedObjectReference> reachable = new ArrayList<>();
      if (spec.getHost() != null) {
         reachable.addAll(Arrays.asList(server.inv.get(spec.getHost()).refs("datastore")));
      } else {
         reachable.addAll(Arrays.asList(server.inv.computeOf(server.inv.get(spec.getResourcePool()).ref).refs("datastore")));
      }
      List<ManagedObjectReference> usable = new ArrayList<>();
      for (ManagedObjectReference ref : pod.refs("childEntity")) {
         Mo ds = server.inv.find(ref);
         Datastore.Summary summary = ds == null ? null : (Datastore.Summary) ds.get("summary");
         if (summary != null && reachable.contains(ds.ref) && Boolean.TRUE.equals(summary.isAccessible())
               && "normal".equals(summary.getMaintenanceMode())) {
            usable.add(ds.ref);
         }
      }
      Data.StoragePlacement result = new Data.StoragePlacement();
      if (usable.isEmpty()) {
         result.setDrsFault(fault("No datastore of storage pod " + pod.name() + " is accessible"));
         result.setRecommendations(new Recommendation[0]);
         return result;
      }
      // Storage DRS also weighs I/O load, but this stub picks by free space alone and returns a
      // single recommendation.
      Mo datastore = roomiest(usable);
      List<Integer> disks = new ArrayList<>();
      if (podSpec.getInitialVmConfig() != null) {
         for (PodSelectionSpec.VmPodConfig config : podSpec.getInitialVmConfig()) {
            for (PodSelectionSpec.DiskLocator disk : config.getDisk() == null ? new PodSelectionSpec.DiskLocator[0] : config.getDisk()) {
               disks.add(disk.getDiskId());
            }
         }
      } else {
         disks.addAll(diskKeys(spec.getConfigSpec(), null));
      }
      Data.StorageAction home = new Data.StorageAction();
      home.setDestination(datastore.ref);
      home._set("type", "StoragePlacementAction");
      List<Action> actions = new ArrayList<>(List.of(home));
      if (!disks.isEmpty()) {
         Data.Relocate relocate = new Data.Relocate();
         relocate.setDisk(disks.stream().map(key -> locator(key, datastore)).toArray(RelocateSpec.DiskLocator[]::new));
         Data.StorageAction diskAction = new Data.StorageAction();
         diskAction.setDestination(datastore.ref);
         diskAction.setRelocateSpec(relocate);
         actions.add(diskAction);
      }
      Recommendation recommendation = recommendation(null, pod.ref);
      recommendation.setAction(actions.toArray(new Action[0]));
      pending.add(recommendation.getKey());
      result.setRecommendations(new Recommendation[] { recommendation });
      return result;
   }

   void cancelRecommendation(String[] keys) {
      for (String key : keys) {
         if (!pending.remove(key)) {
            throw Imports.invalidArgument("key", "No pending recommendation " + key);
         }
      }
   }

   private List<Integer> diskKeys(ConfigSpec configSpec, ManagedObjectReference vmRef) {
      List<Integer> keys = new ArrayList<>();
      if (configSpec != null && configSpec.getDeviceChange() != null) {
         for (VirtualDeviceSpec change : configSpec.getDeviceChange()) {
            if (change.getDevice() instanceof VirtualDisk) {
               keys.add(change.getDevice().getKey());
            }
         }
      } else if (vmRef != null) {
         for (VirtualDevice device : ((ConfigInfo) server.inv.get(vmRef).get("config")).getHardware().getDevice()) {
            if (device instanceof VirtualDisk) {
               keys.add(device.getKey());
            }
         }
      }
      return keys;
   }

   /** The names of the networks the NICs of a config spec are backed by (a host must have them all). */
   private static Set<String> networkNames(ConfigSpec configSpec) {
      Set<String> names = new HashSet<>();
      for (VirtualDeviceSpec change : configSpec == null || configSpec.getDeviceChange() == null ? new VirtualDeviceSpec[0] : configSpec.getDeviceChange()) {
         if (change.getDevice() != null && change.getDevice().getBacking() instanceof VirtualEthernetCard.NetworkBackingInfo) {
            names.add(((VirtualEthernetCard.NetworkBackingInfo) change.getDevice().getBacking()).getDeviceName());
         }
      }
      return names;
   }

   private Mo roomiest(List<ManagedObjectReference> datastores) {
      return datastores.stream().map(server.inv::get)
            .max(Comparator.comparingLong(ds -> (Long) ((Datastore.Summary) ds.get("summary"))._get("freeSpace"))).get();
   }

   private static RelocateSpec.DiskLocator locator(int diskId, Mo datastore) {
      Data.DiskLocator locator = new Data.DiskLocator();
      locator.setDiskId(diskId);
      locator.setDatastore(datastore.ref);
      return locator;
   }

   private Recommendation recommendation(Action action, ManagedObjectReference target) {
      Data.Recommend recommendation = new Data.Recommend();
      recommendation.setKey(Integer.toString(nextKey.getAndIncrement()));
      recommendation._set("target", target);
      // Reason and rating are fixed here for every recommendation, whereas DRS sets them for each
      // recommendation it makes.
      recommendation._set("reason", "xvmotionPlacement");
      recommendation._set("rating", 5);
      if (action != null) {
         recommendation.setAction(new Action[] { action });
      }
      return recommendation;
   }

   private static Data.Fault fault(String reason) {
      Data.Fault fault = new Data.Fault();
      fault.setReason(reason);
      return fault;
   }
}
