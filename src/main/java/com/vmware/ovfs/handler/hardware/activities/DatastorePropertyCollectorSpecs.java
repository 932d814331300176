package com.vmware.ovfs.handler.hardware.activities;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

/**
 * Utility class with factory methods for creating vSphere PropertyCollection TraversalSpec,
 * PropertySpec, FilterSpec and SelectionSpec for datastores. TraversalSpec and
 * SelectionSpec specify how certain inventory path are traversed started
 * with an initial vCD MoRef. And with filter spec one can retrieve necessary
 * properties of the traversed managed objects.
 */
class DatastorePropertyCollectorSpecs {

   private static final TypeName datastoreTypeName;
   private static final TypeName hostSystemTypeName;
   private static final TypeName resourcePoolTypeName;
   private static final TypeName computeResourceTypeName;
   private static final TypeName folderTypeName;
   private static final TypeName storagePodTypeName;
   private static final TypeName datacenterTypeName;

   static {
      final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      datastoreTypeName = typeMap.getVmodlType(Datastore.class).getTypeName();
      hostSystemTypeName = typeMap.getVmodlType(HostSystem.class).getTypeName();
      resourcePoolTypeName = typeMap.getVmodlType(ResourcePool.class).getTypeName();
      computeResourceTypeName = typeMap.getVmodlType(ComputeResource.class).getTypeName();
      folderTypeName = typeMap.getVmodlType(Folder.class).getTypeName();
      storagePodTypeName = typeMap.getVmodlType(StoragePod.class).getTypeName();
      datacenterTypeName = typeMap.getVmodlType(Datacenter.class).getTypeName();
   }

   /**
    * Create a filter spec to retrieve datastores with the provided TraversalSpec.
    * @param entityToDatastores TraversalSpec to use
    * @param entityMoref ManagedObjectReference to start traversal from
    * @return Returns Datastore filter spec. Datastore properties contained:
    * <pre>
    *    {
    *       name    // name
    *       summary // capacity, freeSpace
    *       host
    *    }
    * </pre>
    */
   public static PropertyCollector.FilterSpec getDatastoresFilterSpec(
         PropertyCollector.TraversalSpec entityToDatastores, ManagedObjectReference entityMoref) {

      // prepare object spec to start traversal from
      final PropertyCollector.ObjectSpec objectSpec = new PropertyCollector.ObjectSpec();
      objectSpec.setObj(entityMoref);
      // Skip the start object itself. Only objects reached through the traversal are reported, and
      // the start object is not a datastore.
      objectSpec.setSkip(true);
      // The traversal's type must match the type of entityMoref, such as a resource pool spec for
      // a resource pool MoRef. Otherwise nothing is traversed and the result is empty.
      objectSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { entityToDatastores });

      final PropertyCollector.PropertySpec datastorePropertySpec = getDatastoreProperty();

      final PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { datastorePropertySpec });
      filterSpec.setObjectSet(new PropertyCollector.ObjectSpec[] { objectSpec });
      return filterSpec;
   }

   /**
    * Prepare TraversalSpec to traverse from vCD resource pool to its datastores,
    * @return TraversalSpec for traversing from vCD resource pool to datastores.
    */
   public static PropertyCollector.TraversalSpec getDatastoresForResourcePoolTraversal() {

      // Both specs are built fresh on each call, so attaching one to the other's select set
      // changes nothing that other callers hold.
      final PropertyCollector.TraversalSpec computeToDatastoreTraversalSpec = getDatastoresForComputeTraversal();
      final PropertyCollector.TraversalSpec resPoolToComputeTraversalSpec = getComputeForResourcePoolTraversal();
      // Chains ResourcePool.owner to ComputeResource.datastore, so datastores are reached in two
      // hops.
      resPoolToComputeTraversalSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { computeToDatastoreTraversalSpec });
      return resPoolToComputeTraversalSpec;
   }

   /**
    * Prepare TraversalSpec to traverse from vCD host to its datastores,
    * @return TraversalSpec for traversing from vCD host to datastores.
    */
   public static PropertyCollector.TraversalSpec getDatastoresForHostTraversal() {

      // A host lists its datastores directly, so a single hop is enough here.
      PropertyCollector.TraversalSpec hostToDatastoreTraversalSpec = createTraversalSpec(
            hostSystemTypeName, "datastore");
      hostToDatastoreTraversalSpec.setName("datastore");
      return hostToDatastoreTraversalSpec;
   }

   /**
    * Prepares a filter spec to retrieve Hosts of a {@link ComputeResource}.
    *
    * @param crMoref {@link ComputeResource} MoRef
    * @return FilterSpec for retrieving Hosts for {@link ComputeResource}.
    * No host properties are requested, only the host references.
    */
   public static PropertyCollector.FilterSpec getResourcePoolHostsFilterSpec(
         final ManagedObjectReference crMoref) {
      PropertyCollector.PropertySpec hostPropSpec = new PropertyCollector.PropertySpec();
      TypeName typeName = new TypeNameImpl(VimTypes.HOST);
      hostPropSpec.setType(typeName);
      hostPropSpec.setAll(false);
      // With all set to false and an empty path set, only the host references are returned and no
      // properties.
      hostPropSpec.setPathSet(new String[0]);

      PropertyCollector.ObjectSpec objectSpec = new PropertyCollector.ObjectSpec();
      objectSpec.setObj(crMoref);
      objectSpec.setSkip(true);
      // Starts at the given ComputeResource and follows its host property.
      PropertyCollector.TraversalSpec hostTSpec = createTraversalSpec(
            new TypeNameImpl(VimTypes.COMPUTE_RESOURCE), "host");
      hostTSpec.setName("hosts");
      // setName must come before this line, since the reference copies the name. The reference
      // only matches ComputeResource objects, so on the HostSystem results it goes no further.
      hostTSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { createTraversalSpecRef(hostTSpec.getName()) });
      objectSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { hostTSpec });
      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { hostPropSpec });
      filterSpec.setObjectSet(new PropertyCollector.ObjectSpec[] { objectSpec });
      return filterSpec;
   }

   /**
    * Creates a TraversalSpec to traverse from ComputeResource to its datastores.
    *
    * @return TraversalSpec to traverse from ComputeResource to its datastores.
    */
   private static PropertyCollector.TraversalSpec getDatastoresForComputeTraversal() {
      final PropertyCollector.TraversalSpec computeToDatastoreTraversalSpec = createTraversalSpec(
            computeResourceTypeName, "datastore");
      computeToDatastoreTraversalSpec.setName("datastore");
      return computeToDatastoreTraversalSpec;
   }

   /**
    * Returns PropertySpec for retrieving Datastore properties.
    * Properties contained:
    * <pre>
    *    {
    *       name    // name
    *       summary // capacity, freeSpace
    *       host
    *    }
    * </pre>
    * @return Returns datastore PropertySpec.
    */
   private static PropertyCollector.PropertySpec getDatastoreProperty() {
      final PropertyCollector.PropertySpec propertySpec = new PropertyCollector.PropertySpec();
      propertySpec.setType(datastoreTypeName);
      propertySpec.setAll(false);
      // "summary" carries capacity and freeSpace, and "host" lists the host mounts.
      propertySpec.setPathSet(new String[] { "name", "summary", "host" });
      return propertySpec;
   }

   /**
    * Create a filter spec to retrieve StoragePods of the provided
    * {@link ResourcePool}.
    *
    * @param rpMoref {@link ResourcePool} Moref
    * @return Returns StoragePod filter spec. StoragePod
    *         properties contained:
    *
    * <pre>
    *    {
    *       name              // name
    *       podStorageDrsEntry   // podStorageDrsEntry
    *       childEntity       // childEntity
    *    }
    * </pre>
    */
   public static PropertyCollector.FilterSpec getStoragePodsFilterSpec(ManagedObjectReference rpMoref) {
      // Walks from the resource pool to the StoragePods of the datacenter that contains it.
      final PropertyCollector.TraversalSpec entityToDatastores =
            getStoragePodsForResourcePoolTraversal();

      // prepare object spec to start traversal from
      final PropertyCollector.ObjectSpec objectSpec = new PropertyCollector.ObjectSpec();
      objectSpec.setObj(rpMoref);
      // The resource pool itself is not reported, only the StoragePods reached from it.
      objectSpec.setSkip(true);
      objectSpec.setSelectSet(new PropertyCollector.SelectionSpec[] {
            entityToDatastores });

      final PropertyCollector.PropertySpec storagePodPropertySpec =
            getStoragePodProperty();

      final PropertyCollector.FilterSpec filterSpec =
            new PropertyCollector.FilterSpec();
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] {
            storagePodPropertySpec });
      filterSpec.setObjectSet(new PropertyCollector.ObjectSpec[] { objectSpec });
      return filterSpec;
   }

   /**
    * Prepare TraversalSpec to traverse from vCD resource pool to the StoragePods
    * of its container datacenter,
    * @return TraversalSpec for traversing from vCD resource pool to StoragePods.
    */
   private static PropertyCollector.TraversalSpec getStoragePodsForResourcePoolTraversal() {
      // Get the traversal spec from compute resource to storage pods
      final PropertyCollector.TraversalSpec computeToStoragePodTraversalSpec = getStoragePodsForComputeTraversal();

      // Get the traversal spec from resource pool to compute
      final PropertyCollector.TraversalSpec resPoolToComputeTraversalSpec = getComputeForResourcePoolTraversal();

      // Continue the resource pool to compute traversal through computeToStoragePodTraversalSpec
      resPoolToComputeTraversalSpec.setSelectSet(new PropertyCollector.SelectionSpec[] {
            computeToStoragePodTraversalSpec });
      // The returned spec is the resource pool one. The compute and folder specs hang beneath it.
      return resPoolToComputeTraversalSpec;
   }

   /**
    * Create TraversalSpec for more complex path that goes from
    * {@link ComputeResource} to its StoragePods:
    * <pre>
    * parent                    -> [recursiveFolder, datastoreFolder]
    * recursiveFolder           -> [recursiveFolder, datastoreFolder]
    * datastoreFolder           -> recursiveDatastoreFolder
    * recursiveDatastoreFolder  -> recursiveDatastoreFolder
    * </pre>
    * @return Returns {@link PropertyCollector.TraversalSpec} for the said path.
    */
   private static PropertyCollector.TraversalSpec getStoragePodsForComputeTraversal() {
      // link "recursiveDatastoreFolder" from datastore folder object to child entity property of this object
      final PropertyCollector.TraversalSpec dsFolderToStoragePodTraversalSpec = createTraversalSpec(
            folderTypeName, "childEntity");
      dsFolderToStoragePodTraversalSpec.setName("recursiveDatastoreFolder");
      // The self-reference lets the descent continue through nested folders to any depth. The name
      // must be set before this call, or the reference would carry no name.
      dsFolderToStoragePodTraversalSpec.setSelectSet(new PropertyCollector.SelectionSpec[] {
            createTraversalSpecRef(dsFolderToStoragePodTraversalSpec.getName()) });

      // link "datastoreFolder" from datacenter object to datastore folder property of this object
      final PropertyCollector.TraversalSpec datacenterToDsFolderTraversalSpec = createTraversalSpec(
            datacenterTypeName, "datastoreFolder");
      datacenterToDsFolderTraversalSpec.setName("datastoreFolder");
      // Defined inline here, so the by-name reference in recursiveFolder has a spec to resolve to.
      datacenterToDsFolderTraversalSpec.setSelectSet(new PropertyCollector.SelectionSpec[] { dsFolderToStoragePodTraversalSpec });

      // link "recursiveFolder" from folder object to parent property of this object, the traversal
      // will branch to both
      PropertyCollector.TraversalSpec folderTraversalSpec = createTraversalSpec(folderTypeName,
            "parent");
      folderTraversalSpec.setName("recursiveFolder");
      // Each Folder on the way up branches two ways: it keeps climbing, and it also tries the
      // datastoreFolder step, which only applies once the parent is a Datacenter.
      folderTraversalSpec.setSelectSet(new PropertyCollector.SelectionSpec[] {
            createTraversalSpecRef(folderTraversalSpec.getName()),
            createTraversalSpecRef(datacenterToDsFolderTraversalSpec.getName()), });

      final PropertyCollector.TraversalSpec computeToParentTraversalSpec = createTraversalSpec(
            computeResourceTypeName, "parent");
      computeToParentTraversalSpec.setName("parent");
      // datacenterToDsFolderTraversalSpec is listed here as well, so the path also works when the
      // compute resource's parent is the Datacenter itself.
      computeToParentTraversalSpec.setSelectSet(new PropertyCollector.SelectionSpec[] {
            folderTraversalSpec, datacenterToDsFolderTraversalSpec });
      return computeToParentTraversalSpec;
   }

   /**
    * Returns PropertySpec for retrieving StoragePod properties.
    * Properties contained:
    * <pre>
    *    {
    *       name
    *       podStorageDrsEntry
    *       childEntity
    *    }
    * </pre>
    * @return Returns StoragePod PropertySpec.
    */
   private static PropertyCollector.PropertySpec getStoragePodProperty() {
      final PropertyCollector.PropertySpec propertySpec = new PropertyCollector.PropertySpec();
      propertySpec.setType(storagePodTypeName);
      propertySpec.setAll(false);
      // "podStorageDrsEntry" holds the pod's SDRS settings, and "childEntity" holds its member
      // datastores.
      propertySpec.setPathSet(new String[] { "name", "podStorageDrsEntry", "childEntity" });
      return propertySpec;
   }

   /**
    * Prepare TraversalSpec to traverse from vCD resource pool to its owner ComputeResource,
    * @return TraversalSpec for traversing from vCD resource pool to its owner ComputeResource.
    */
   private static PropertyCollector.TraversalSpec getComputeForResourcePoolTraversal() {
      // A resource pool's owner is the ComputeResource it belongs to.
      final PropertyCollector.TraversalSpec resPoolToComputeTraversalSpec =
            createTraversalSpec(resourcePoolTypeName, "owner");
      resPoolToComputeTraversalSpec.setName("compute");

      return resPoolToComputeTraversalSpec;
   }

   /**
    * path names a property of objects of the given type. The spec is applied only to objects of
    * that type.
    */
   private static PropertyCollector.TraversalSpec createTraversalSpec(TypeName type,
         String path) {
      final PropertyCollector.TraversalSpec retval = new PropertyCollector.TraversalSpec();
      retval.setType(type);
      retval.setPath(path);
      return retval;
   }

   /**
    * A SelectionSpec with only a name refers to the TraversalSpec of that name in the same filter.
    * This is how the recursive steps above are expressed.
    */
   private static PropertyCollector.SelectionSpec createTraversalSpecRef(String name) {
      final PropertyCollector.SelectionSpec retval = new PropertyCollector.SelectionSpec();
      retval.setName(name);
      return retval;
   }
}
