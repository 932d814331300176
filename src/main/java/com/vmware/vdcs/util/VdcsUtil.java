package com.vmware.vdcs.util;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.convert.ConverterException;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vdcs.common.MessageKeys;
import com.vmware.vdcs.placement.api.FabricData;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.external.VirtualDatacenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * VDC utility functions.
 */
public class VdcsUtil {
   private static Logger LOG =
         LoggerHelper.getLogger(VdcsUtil.class.getName());

   /**
    * Maximum number of retry before giving up.
    */
   public static final int MAXIMUM_RETRIES = 5;

   /**
    * Extended maximum number of retry before giving up.
    */
   public static final int LONG_MAXIMUM_RETRIES = 10;

   /**
    * Wait time before retrying again in the case of temporary communication issue.
    */
   public static final int RETRY_WAIT_TIME_IN_SECONDS = 5;

   /**
    * Extended wait time before retrying again in the case of temporary communication issue.
    */
   public static final int RETRY_LONG_WAIT_TIME_IN_SECONDS = 10;

   /**
    * Key used in extraConfig to declare VDC is used with policy based management
    */
   public static final String POLICY_BASED_MANAGEMENT_KEY = "vdc.policy.enabled";

   /**
    * Value for {@code <b>POLICY_BASED_MANAGEMENT_KEY</b>} to indicate a VDC is being used with policy based management
    */
   public static final String POLICY_BASED_MANAGEMENT_ENABLED = "TRUE";

   /**
    * Value for {@code <b>POLICY_BASED_MANAGEMENT_KEY</b>} to indicate a VDC is not being used with policy based management
    */
   public static final String POLICY_BASED_MANAGEMENT_DISABLED = "FALSE";

   /**
    * Max number of not licensed hosts to report in an error to the users
    */
   public static final int MAX_NOT_LICENSED_HOSTS = 3;

   private static VcVimHandleFactory vcVimHandleFactory;

   /**
    * Separator between the parts of a composite id.
    */
   public static final String DELIMITER = "*";

   /**
    * Spring calls this setter on a bean instance, and it stores the factory in the static field
    * that every static helper here borrows from. Until a bean has been wired, those helpers have
    * no factory to borrow a handle from.
    */
   @Autowired
   public void setVcVimHandleFactory(VcVimHandleFactory handleFactory) {
      vcVimHandleFactory = handleFactory;
   }

   /**
    * The helper method to assert the DRS status of the cluster.
    *
    * @param clusterMoRef ManagedObjectReference of cluster
    * @param checkDrs boolean whether perform DRS assertion or not
    */
   public static void validateCluster(
         ManagedObjectReference clusterMoRef, boolean checkDrs) {

      // The cluster is read before checkDrs is looked at, so even a skipped check still needs the
      // cluster to exist and raises NotFound when it does not.
      boolean drsEnabled = isClusterDrsEnabled(clusterMoRef);
      if (!checkDrs) {
         LOG.trace("DRS check is skipped per request by caller");
         return;
      }

      if (!drsEnabled) {
         throw VapiErrorBuilder.build(
               InvalidArgument.class,
               MessageKeys.require_drs_enabled_cluster,
               new Object[]{getClusterName(clusterMoRef)});
      }
   }

   /**
    * Utility method to help check the DRS status.
    *
    * @param clusterMoRef MoRef of cluster
    * @return DRS enabled and automated or not
    */
   @SneakyThrows
   public static boolean isClusterDrsEnabled(ManagedObjectReference clusterMoRef) {
      DrsConfigInfo drsConfigInfo = null;
      try {
         try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
            ClusterComputeResource clusterComputeResource =
                  vcVimHandle.getInventory().getCluster(clusterMoRef);

            // The cast relies on the cluster's configuration being the extended ConfigInfoEx form;
            // the DRS settings are read only from that type.
            ConfigInfoEx cluConfigInfo = (ConfigInfoEx) clusterComputeResource.getConfigurationEx();
            drsConfigInfo  = cluConfigInfo.getDrsConfig();
         }
      } catch (ManagedObjectNotFound e) {
         LOG.error(e, "Cluster not found.");
         // A missing cluster is reported as a vAPI NotFound carrying the id without the server
         // guid, so callers see the same shape of error as other vAPI lookups.
         throw VapiErrorBuilder.build(
               NotFound.class,
               MessageKeys.object_not_found,
               new Object []  {IdUtils.toVapiIdWithoutServerGuid(clusterMoRef)});
      }

      // drsConfigInfo may still be null here, and isDrsAutomated treats null as not automated.
      boolean drsAutomated = isDrsAutomated(drsConfigInfo);
      if (drsAutomated) {
         LOG.trace("DRS is enabled with mode={0} on cluster {1}" ,
               drsConfigInfo.getDefaultVmBehavior(), clusterMoRef);
      } else {
         LOG.trace("DRS is not enabled or is enabled with mode={0} on cluster {1}" ,
               DrsConfigInfo.DrsBehavior.manual, clusterMoRef);
      }

      return drsAutomated;
   }

   /**
    * Utility method to help validate the client token
    *
    * @param clientToken token to be validated
    * @return Error object if validation failed otherwise null
    */
   public static com.vmware.vapi.std.errors.Error validateClientToken(
         final String clientToken) {
      if (!IdUtils.isUuid(clientToken)) {
         LOG.error("Client token {0} is not a valid UUID", clientToken);
         return VapiErrorBuilder.build(
               InvalidArgument.class,
               MessageKeys.client_token_is_invalid_uuid,
               new Object[]{clientToken});
      }
      // A null result means the token is a valid UUID; callers must check for null rather than
      // catch an exception.
      return null;
   }

   /**
    * Return true if Drs is enabled and the Drs behavior is set to
    * either fullyAutomated or partiallyAutomated
    */
   private static boolean isDrsAutomated(DrsConfigInfo drsConfigInfo) {
      if (drsConfigInfo == null) {
         return false;
      }
      // Boolean.TRUE.equals counts a null enabled flag as disabled instead of failing on unboxing.
      if (!Boolean.TRUE.equals(drsConfigInfo.getEnabled())) {
         return false;
      }
      // Only fullyAutomated and partiallyAutomated pass; manual or a null behavior counts as not
      // automated.
      if (drsConfigInfo.getDefaultVmBehavior() != DrsConfigInfo.DrsBehavior.fullyAutomated &&
          drsConfigInfo.getDefaultVmBehavior() != DrsConfigInfo.DrsBehavior.partiallyAutomated) {
         return false;
      }
      return true;
   }

   /**
    * Helper method to get FabricData object using fabricName and a list of
    * {@link FabricData}
    *
    * @param fabricName FabricData.Fabric Enum object
    * @param resources List of FabricData objects
    * @return FabricData object
    */
   public static FabricData getFabricData(
         FabricData.Fabric fabricName, List<FabricData> resources) {
      if (resources != null) {
         for (FabricData resource : resources) {
            // Fabrics are matched by enum name and the first match wins; a null list or no match
            // gives null.
            if (resource.getFabricName().name().equals(fabricName.name())) {
               return resource;
            }
         }
      }
      return null;
   }

   /**
    * Create a Map of ExtraConfigEntries to be used for vc API functions that include
    * ExtraConfig details.
    */
   public static Map<String, String> createVdcPolicyAsExtraConfig(boolean isPolicyBasedManagementObject) {
      Map<String, String> vdcPoliciesMap = new HashMap<>();
      // The key is always present in the map, set to "TRUE" or "FALSE", so the VDC's policy state
      // is stated explicitly either way.
      if (isPolicyBasedManagementObject) {
         vdcPoliciesMap.put(POLICY_BASED_MANAGEMENT_KEY,
               POLICY_BASED_MANAGEMENT_ENABLED);
      } else {
         vdcPoliciesMap.put(POLICY_BASED_MANAGEMENT_KEY,
               POLICY_BASED_MANAGEMENT_DISABLED);
      }
      return vdcPoliciesMap;
   }

   /**
    * Joins the two ids with {@link #DELIMITER}.
    *
    * @return composite id of vdcId and vdcName
    */
   public static String createCompositeId(String vdcId, String vdcName) {
      // Both parts go through string conversion, so a null part becomes "null". For example,
      // "vdc-1" and "Sales" give "vdc-1*Sales".
      return new StringBuilder(String.valueOf(vdcId)).append(DELIMITER).append(vdcName).toString();
   }

   /**
    * @return list of vapiId result for vm on the given cluster
    */
   @SneakyThrows
   public static List<String> getAllVmsOnCluster(String clusterId) {
      ManagedObjectReference clusterMoRef = IdUtils.getTypedMoRef(clusterId, VimTypes.CLUSTER);
      ClusterComputeResource clusterComputerResource;
      List<String> result = new ArrayList<>();

      // One borrowed handle serves the whole walk over hosts and their VMs. Ids come out grouped
      // host by host, in the order the cluster lists its hosts.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         clusterComputerResource = vcHandle.getInventory().getCluster(clusterMoRef);
         for (ManagedObjectReference hostMoRef : clusterComputerResource.getHost()) {
            HostSystem hostSystem = vcHandle.getInventory().getHostSystem(hostMoRef);
            for (ManagedObjectReference vmMoRef : hostSystem.getVm()) {
               result.add(IdUtils.toVapiId(vmMoRef));
            }
         }
      }
      return result;
   }

   /**
    * @param clazz vim/vim.ext package class
    * @return human friendly wsdl name of given class
    */
   public static String getWsdlName(Class<?> clazz) {
      return VimTypes.getWsdlName(clazz);
   }

   /**
    * See
    * {@link VdcsUtil#getWsdlName(Class)}.
    */
   public static Collection<String> getWsdlNames(Collection<Class<?>> clazzes) {
      Collection<String> result = new ArrayList<>(clazzes.size());
      for (Class<?> clazz : clazzes) {
         final String wsdlName = getWsdlName(clazz);
         result.add(wsdlName);
      }
      return result;
   }

   /**
    * See
    * {@link VdcsUtil#getClusterName(URI)}
    */
   public static String getClusterName(String clusterId) {
      // The string id is parsed into a URI first, and name lookup then follows the URI overload.
      return getClusterName(IdUtils.getUri(clusterId));
   }

   /**
    * If it fails to retrieve the cluster name from the moref then it returns the moref url/uri
    * @param clusterUri
    */
   public static String getClusterName(URI clusterUri) {
      // If the given clusterUri is not a valid moref, fall back to the uri itself
      try {
         ManagedObjectReference clusterMoref = IdUtils.getMoRef(clusterUri);
         return getClusterName(clusterMoref);
      } catch (IllegalArgumentException e) {
         // An id that does not parse as a moref is returned as its URI text, so error messages
         // always have something to show.
         return clusterUri.toString();
      }
   }

   /**
    * If it fails to retrieve the cluster name from the moref then it returns the moref value
    * @param clusterMoRef
    */
   @SneakyThrows
   public static String getClusterName(ManagedObjectReference clusterMoRef) {
      // This assert only runs when assertions are enabled; otherwise a null moref fails further
      // down.
      assert clusterMoRef != null;

      ClusterComputeResource clusterComputeResource = null;

      String clusterName = null;
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         try {
            clusterComputeResource = vcVimHandle.getInventory().getCluster(clusterMoRef);
            clusterName = clusterComputeResource.getName();
         } catch (Exception e) {
            LOG.error(e, "Unable to retrieve compute resource summary for cluster {0}.", clusterMoRef);
            clusterName = clusterMoRef.getValue();
         }
      }
      return clusterName;
   }

   /**
    * Utility method to get VC root folder moref
    * @return {@link com.vmware.vim.binding.vmodl.ManagedObjectReference} of VC root folder.
    */
   @SneakyThrows
   public static ManagedObjectReference getVdcTargetObject(String vdcId) {
      try (
            VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         return vcVimHandle.getSvc().getServiceInstanceContent().getRootFolder();
      }
   }

   /**
    * Utility method to get a moref which could be used as target obj of tasks
    *
    * @param vdcId id of the VDC
    * @return VirtualDatacenter moref
    */
   public static ManagedObjectReference getVdcAsTaskTarget(String vdcId) {
      // The server guid is passed as null, so the moref carries only the VDC id and the
      // VirtualDatacenter type.
      return IdUtils.toMoRef(VirtualDatacenter.class, vdcId, null);
   }

   public static <T extends Structure> T getObjectFromStructure(
         Structure source, Class<T> clazz) {
      // A null source and a failed conversion both give null, so callers cannot tell them apart by
      // the result.
      if (source == null) {
         return null;
      }
      try {
         return source._convertTo(clazz);
      } catch (ConverterException ex) {
         // The guard skips building the canonical name when trace logging is off.
         if (LOG.isTraceEnabled()) {
            LOG.trace("Failed to convert {0} to {1}",
                  source._getCanonicalName(), clazz);
         }
         return null;
      }
   }

   /**
    * Return the name of the host managed object
    */
   @SneakyThrows
   public static String getVmHostname(ManagedObjectReference hostMoRef) {
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         HostSystem hostSystem = handle.getInventory().getHostSystem(hostMoRef);
         return hostSystem.getName();
      }
   }

   /**
    * Return the name of the datastore managed object
    */
   @SneakyThrows
   public static String getDatastoreName(ManagedObjectReference dsMoRef) {
      try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
         Datastore datastore = handle.getInventory().getDatastore(dsMoRef);
         return datastore.getName();
      }
   }

   /**
    * Return the names of the host managed objects.
    * Return only the first three names concatenated with a comma delimiter.
    * Concatenate the truncated list with ", ...".
    * Return an empty string if there are no hosts.
    */
   @SneakyThrows
   public static String getHostNames(List<ManagedObjectReference> hostMorefs) {
      List<String> hostNames = new ArrayList<String>();
      if ((hostMorefs!= null) && (!hostMorefs.isEmpty())) {

         try (VcVimHandle handle = vcVimHandleFactory.borrow()) {
            // At most MAX_NOT_LICENSED_HOSTS hosts are looked up, which bounds the calls to the
            // server no matter how long the list is.
            for (int i = 0; ((i < MAX_NOT_LICENSED_HOSTS) && (i < hostMorefs.size())); i++) {
               HostSystem hostSystem = handle.getInventory().getHostSystem(hostMorefs.get(i));
               hostNames.add(hostSystem.getName());
            }
            if (MAX_NOT_LICENSED_HOSTS <= hostMorefs.size()) {
               hostNames.add("...");
            }
         }
         // The format comes from List.toString. For example, two hosts give "[h1, h2]" and five
         // hosts give "[h1, h2, h3, ...]".
         return hostNames.toString();
      }
      return "";
   }

   /**
    * Generic utility method for a deep clone of any serializable object.
    *
    * @param obj  the object that must be cloned
    * @param baseClass the base class of the object, for verification purposes. if the
    * object to be deserialized is not an instance of this class, or if this parameter
    * is null, then an exception is thrown.
    */
   public static <T extends Serializable> T deepClone(T obj, Class<?> baseClass) {
      // A null object is returned as null before any stream is built, so the baseClass check does
      // not run for it.
      if (obj == null) {
         return null;
      }
      try {
         // Serialize the object
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(bos);
         // Every object reachable from obj must be serializable. A NotSerializableException is an
         // IOException, so it ends up wrapped in the RuntimeException below.
         oos.writeObject(obj);

         // De-serialize the object
         ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
         ObjectInputStream ois = new ObjectInputStream(bis);

         // A null baseClass, or one that is not a supertype of obj's class, always throws, so
         // callers must pass a class that obj is an instance of.
         if ((baseClass == null) || (!baseClass.isAssignableFrom(obj.getClass()))) {
            String msg = "Blocked unsafe deserialization from " + obj.getClass().toString() +
                  " to " + baseClass;
            LOG.trace(msg);
            throw new RuntimeException(msg);
         }
         return (T) ois.readObject();
      } catch (IOException | ClassNotFoundException e) {
         // Checked stream and class-loading failures are rethrown unchecked, so callers see only
         // RuntimeException from this method.
         throw new RuntimeException(e);
      }
   }
}
