// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

/**
 * Typed stubs for inventory objects, and lookups over the inventory tree. The lookups read the
 * properties childEntity (Folder), hostFolder (Datacenter), parent, datastore (ComputeResource)
 * and name (Datastore) through the property collector, one object at a time.
 */
public class VcInventory {

   private static final String FOLDER = VimTypes.getWsdlName(Folder.class);
   private static final String DATACENTER = VimTypes.getWsdlName(Datacenter.class);

   private final VcVimHandle handle;

   public VcInventory(VcVimHandle handle) {
      this.handle = handle;
   }

   public ResourcePool getResourcePool(ManagedObjectReference ref) {
      return handle.getManagedObject(ResourcePool.class, ref);
   }

   public VirtualApp getVirtualApp(ManagedObjectReference ref) {
      return handle.getManagedObject(VirtualApp.class, ref);
   }

   public VirtualMachine getVm(ManagedObjectReference ref) {
      return handle.getManagedObject(VirtualMachine.class, ref);
   }

   public HostSystem getHostSystem(ManagedObjectReference ref) {
      return handle.getManagedObject(HostSystem.class, ref);
   }

   public ClusterComputeResource getCluster(ManagedObjectReference ref) {
      return handle.getManagedObject(ClusterComputeResource.class, ref);
   }

   public Datastore getDatastore(ManagedObjectReference ref) {
      return handle.getManagedObject(Datastore.class, ref);
   }

   public Network getNetwork(ManagedObjectReference ref) {
      return handle.getManagedObject(Network.class, ref);
   }

   public Task getTask(ManagedObjectReference ref) {
      return handle.getManagedObject(Task.class, ref);
   }

   public Folder getFolder(ManagedObjectReference ref) {
      return handle.getManagedObject(Folder.class, ref);
   }

   public Datacenter getDatacenter(ManagedObjectReference ref) {
      return handle.getManagedObject(Datacenter.class, ref);
   }

   /** The datacenters under the root folder. */
   public Future<List<ManagedObjectReference>> getDatacenters() {
      return done(this::datacenters);
   }

   /** The clusters of every datacenter. */
   public Future<List<ManagedObjectReference>> getAllClusters() {
      return done(() -> {
         List<ManagedObjectReference> clusters = new ArrayList<>();
         for (ManagedObjectReference dc : datacenters()) {
            clusters.addAll(clusters(dc));
         }
         return clusters;
      });
   }

   /** The clusters in the host folder tree of a datacenter. */
   public Future<List<ManagedObjectReference>> getClusters(ManagedObjectReference datacenter) {
      return done(() -> clusters(datacenter));
   }

   /** The datacenter a compute resource is in (null if none). */
   public Future<ManagedObjectReference> getDatacenterForCompute(ManagedObjectReference computeResource) {
      return done(() -> {
         ManagedObjectReference ref = computeResource;
         while (ref != null && !DATACENTER.equals(ref.getType())) {
            ref = read(ref, "parent");
         }
         return ref;
      });
   }

   /** The datastores of the given compute resources, by datastore name. */
   public Future<Map<String, ManagedObjectReference>> getDataStores(
         List<ManagedObjectReference> computeResources) {
      return done(() -> {
         Map<String, ManagedObjectReference> byName = new LinkedHashMap<>();
         for (ManagedObjectReference cr : computeResources) {
            for (ManagedObjectReference ds : getDatastores(cr)) {
               byName.put(read(ds, "name"), ds);
            }
         }
         return byName;
      });
   }

   /** The datastores of a compute resource. */
   public List<ManagedObjectReference> getDatastores(ManagedObjectReference computeResource) {
      ManagedObjectReference[] datastores = read(computeResource, "datastore");
      return datastores == null ? Collections.emptyList() : Arrays.asList(datastores);
   }

   private List<ManagedObjectReference> datacenters() {
      List<ManagedObjectReference> found = new ArrayList<>();
      collect(handle.getSvc().getServiceInstanceContent().getRootFolder(), DATACENTER, found);
      return found;
   }

   private List<ManagedObjectReference> clusters(ManagedObjectReference datacenter) {
      List<ManagedObjectReference> found = new ArrayList<>();
      collect(read(datacenter, "hostFolder"), VimTypes.CLUSTER, found);
      return found;
   }

   /** Adds the objects of the given type in the tree of folders under folder. */
   private void collect(ManagedObjectReference folder, String type, List<ManagedObjectReference> found) {
      ManagedObjectReference[] children = read(folder, "childEntity");
      if (children == null) {
         return;
      }
      for (ManagedObjectReference child : children) {
         if (type.equals(child.getType())) {
            found.add(child);
         } else if (FOLDER.equals(child.getType())) {
            collect(child, type, found);
         }
      }
   }

   /** One property of one object, through the property collector; null if unset. */
   @SuppressWarnings("unchecked")
   private <T> T read(ManagedObjectReference obj, String property) {
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setType(new TypeNameImpl(obj.getType()));
      propertySpec.setPathSet(new String[] { property });
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(obj);
      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { propertySpec });
      filterSpec.setObjectSet(new ObjectSpec[] { objectSpec });

      PropertyCollector pc = handle.getServiceStubFactory().getPropertyCollector();
      RetrieveResultBlockingFuture future = new RetrieveResultBlockingFuture(pc);
      pc.retrievePropertiesEx(new FilterSpec[] { filterSpec }, new RetrieveOptions(), future);
      RetrieveResult result;
      try {
         result = future.get();
      } catch (ExecutionException e) {
         throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
               : new RuntimeException(e.getCause());
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }
      if (result == null || result.getObjects() == null || result.getObjects().length == 0) {
         throw new NullRetrieveResultException(obj);
      }
      for (ObjectContent content : result.getObjects()) {
         if (obj.equals(content.getObj()) && content.getPropSet() != null) {
            for (DynamicProperty p : content.getPropSet()) {
               if (property.equals(p.getName())) {
                  return (T) p.getVal();
               }
            }
         }
      }
      return null;
   }

   /** Runs the lookup now; its failure is the failure of the returned future. */
   private static <T> Future<T> done(Callable<T> lookup) {
      CompletableFuture<T> future = new CompletableFuture<>();
      try {
         future.complete(lookup.call());
      } catch (Exception e) {
         future.completeExceptionally(e);
      }
      return future;
   }
}
