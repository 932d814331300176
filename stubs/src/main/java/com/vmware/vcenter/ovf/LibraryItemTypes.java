// Stand-in for the vAPI binding types holder com.vmware.vcenter.ovf.LibraryItemTypes (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.bindings.Structure;
import java.util.List;
import java.util.Map;

/**
 * Holds the OVF library item structures as values read and written through StructBase's _get and
 * _set under wire field names. CreateSpec, CreateTarget and DeploymentTarget can only be read
 * here. CreateResult and DeploymentResult cannot read back their error. The real binding classes
 * have a getter and a setter for every field, plus a Builder.
 */
public class LibraryItemTypes {
   public static class CreateResult extends StructBase {
      public void setError(LibraryItemTypes.ResultInfo error) { _set("error", error); }
      public void setOvfLibraryItemId(String ovfLibraryItemId) { _set("ovf_library_item_id", ovfLibraryItemId); }
      public Boolean getSucceeded() { return (Boolean) _get("succeeded"); }
      public void setSucceeded(Boolean succeeded) { _set("succeeded", succeeded); }
   }
   public static class CreateSpec extends StructBase {
      public String getDescription() { return (String) _get("description"); }
      public List<String> getFlags() { return (List<String>) _get("flags"); }
      public String getName() { return (String) _get("name"); }
   }
   public static class CreateTarget extends StructBase {
      public String getLibraryId() { return (String) _get("library_id"); }
      public String getLibraryItemId() { return (String) _get("library_item_id"); }
   }
   public static class DeployableIdentity extends StructBase {
      public String getId() { return (String) _get("id"); }
      public void setId(String id) { _set("id", id); }
      public String getType() { return (String) _get("type"); }
      public void setType(String type) { _set("type", type); }
   }
   public static class DeploymentResult extends StructBase {
      public void setError(LibraryItemTypes.ResultInfo error) { _set("error", error); }
      public void setResourceId(LibraryItemTypes.DeployableIdentity resourceId) { _set("resource_id", resourceId); }
      public Boolean getSucceeded() { return (Boolean) _get("succeeded"); }
      public void setSucceeded(Boolean succeeded) { _set("succeeded", succeeded); }
   }
   public static class DeploymentTarget extends StructBase {
      public String getFolderId() { return (String) _get("folder_id"); }
      public String getHostId() { return (String) _get("host_id"); }
      public String getResourcePoolId() { return (String) _get("resource_pool_id"); }
   }
   public static class OvfSummary extends StructBase {
      public void setAdditionalParams(List<Structure> additionalParams) { _set("additional_params", additionalParams); }
      public void setAnnotation(String annotation) { _set("annotation", annotation); }
      public void setEULAs(List<String> eULAs) { _set("eulas", eULAs); }
      public void setName(String name) { _set("name", name); }
      public void setNetworks(List<String> networks) { _set("networks", networks); }
      public void setStorageGroups(List<String> storageGroups) { _set("storage_groups", storageGroups); }
   }
   public static class ResourcePoolDeploymentSpec extends StructBase {
      public Boolean getAcceptAllEULA() { return (Boolean) _get("accept_all_eula"); }
      public void setAcceptAllEULA(Boolean acceptAllEULA) { _set("accept_all_eula", acceptAllEULA); }
      public List<Structure> getAdditionalParameters() { return (List<Structure>) _get("additional_parameters"); }
      public String getAnnotation() { return (String) _get("annotation"); }
      public String getDefaultDatastoreId() { return (String) _get("default_datastore_id"); }
      public List<String> getFlags() { return (List<String>) _get("flags"); }
      public String getLocale() { return (String) _get("locale"); }
      public String getName() { return (String) _get("name"); }
      public Map<String, String> getNetworkMappings() { return (Map<String, String>) _get("network_mappings"); }
      public void setNetworkMappings(Map<String, String> networkMappings) { _set("network_mappings", networkMappings); }
      public Map<String, LibraryItemTypes.StorageGroupMapping> getStorageMappings() { return (Map<String, LibraryItemTypes.StorageGroupMapping>) _get("storage_mappings"); }
      public String getStorageProfileId() { return (String) _get("storage_profile_id"); }
      public DiskProvisioningType getStorageProvisioning() { return (DiskProvisioningType) _get("storage_provisioning"); }
   }
   public static class ResultInfo extends StructBase {
      public List<OvfError> getErrors() { return (List<OvfError>) _get("errors"); }
      public void setErrors(List<OvfError> errors) { _set("errors", errors); }
      public void setInformation(List<OvfInfo> information) { _set("information", information); }
      public void setWarnings(List<OvfWarning> warnings) { _set("warnings", warnings); }
   }
   public static class StorageGroupMapping extends StructBase {
      public String getDatastoreId() { return (String) _get("datastore_id"); }
      public DiskProvisioningType getProvisioning() { return (DiskProvisioningType) _get("provisioning"); }
      public String getStorageProfileId() { return (String) _get("storage_profile_id"); }
      public LibraryItemTypes.StorageGroupMapping.Type getType() { return (LibraryItemTypes.StorageGroupMapping.Type) _get("type"); }
      public static final class Type extends ApiEnumeration<Type> {
         public enum Values { DATASTORE, STORAGE_PROFILE, _UNKNOWN }
         public static final Type DATASTORE = new Type("DATASTORE");
         public static final Type STORAGE_PROFILE = new Type("STORAGE_PROFILE");
         private Type(String name) { super(name); }
         public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
         public static Type valueOf(String name) { return _lookup(Type.class, name); }
      }
   }
}
