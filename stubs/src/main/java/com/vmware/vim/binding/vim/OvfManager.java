// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.OvfManager (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Imitates the OVF manager's asynchronous import-spec call and its parameter, result and
 * network-mapping types; accessors go through DataObject._get/_set, which throw
 * UnsupportedOperationException here unless an implementer overrides them, whereas library data
 * objects hold their values.
 */
public interface OvfManager extends ManagedObject {
   void createImportSpec(String ovfDescriptor, ManagedObjectReference resourcePool, ManagedObjectReference datastore, OvfManager.CreateImportSpecParams cisp, Future<?> future);
   interface CreateImportSpecParams extends DataObject {
      default String getEntityName() { return _get("entityName"); }
      default void setEntityName(String v) { _set("entityName", v); }
      default String getLocale() { return _get("locale"); }
      default void setLocale(String v) { _set("locale", v); }
      default String getDeploymentOption() { return _get("deploymentOption"); }
      default void setDeploymentOption(String v) { _set("deploymentOption", v); }
      default String getDiskProvisioning() { return _get("diskProvisioning"); }
      default void setDiskProvisioning(String v) { _set("diskProvisioning", v); }
      default ManagedObjectReference getHostSystem() { return _get("hostSystem"); }
      default void setHostSystem(ManagedObjectReference v) { _set("hostSystem", v); }
      default OvfManager.NetworkMapping[] getNetworkMapping() { return _get("networkMapping"); }
      default void setNetworkMapping(OvfManager.NetworkMapping[] v) { _set("networkMapping", v); }
      /**
       * Only thin is listed, while the library's provisioning type also has thick and other
       * constants.
       */
      enum DiskProvisioningType { thin }
   }
   interface CreateImportSpecResult extends DataObject {
      default ImportSpec getImportSpec() { return _get("importSpec"); }
      default void setImportSpec(ImportSpec v) { _set("importSpec", v); }
      default Exception[] getError() { return _get("error"); }
      default void setError(Exception[] v) { _set("error", v); }
   }
   interface NetworkMapping extends DataObject {
      default String getName() { return _get("name"); }
      default void setName(String v) { _set("name", v); }
      default ManagedObjectReference getNetwork() { return _get("network"); }
      default void setNetwork(ManagedObjectReference v) { _set("network", v); }
   }
}
