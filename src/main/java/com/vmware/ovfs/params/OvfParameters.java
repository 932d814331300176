package com.vmware.ovfs.params;

/**
 * A collection of import parameters and templates, each template instantiates to a single
 * parameter.
 */
public class OvfParameters {

   /**
    * Which can be used when there is no need to differentiate which parameter exactly is desired,
    * and any parameter - given it is per-deployment rather than per-virtual-machine - will suffice.
    * 
    * For example, you wish to merely listen to OVF parameter change events so the UI re-renders
    * itself when such occur, regardless of which parameter values changed
    * @return the deployment option key parameter
    */
   public static OvfParam any() {
      // Any per-deployment parameter would do here; callers must not rely on which one is
      // returned, only that it is not per-virtual-machine.
      return deploymentOptionKey();
   }

   /**
    * Each simple accessor returns the same enum constant on every call, so results can be compared
    * with equals or used as map keys.
    */
   public static OvfParam name() {
      return SimpleOvfParam.NAME;
   }

   public static OvfParam productUrl() {
      return SimpleOvfParam.PRODUCT_URL;
   }

   public static OvfParam vendorUrl() {
      return SimpleOvfParam.VENDOR_URL;
   }

   public static OvfParam deploymentOptionKey() {
      return SimpleOvfParam.DEPLOYMENT_OPTION_KEY;
   }

   public static OvfParam eulaAllEulaAccepted() {
      return SimpleOvfParam.EULA_ALL_EULA_ACCEPTED;
   }

   public static OvfParam ipProtocol() {
      return SimpleOvfParam.IP_PROTOCOL;
   }

   public static OvfParam ipAllocationPolicy() {
      return SimpleOvfParam.IP_ALLOCATION_POLICY;
   }

   /**
    * @param networkDescriptionIndex the zero-based index in the list of networks described by the
    *           Envelope
    * @return a parameter template which creates the source_networks[n].target parameter mapping
    *         according to the network description index
    */
   public static OvfParam networkMappingSource(int networkDescriptionIndex) {
      // Exactly one index is passed, matching the template's index count of 1, so the count check
      // never throws. The index value itself is not range-checked here.
      return PredefinedListOvfParam.NETWORKING_MAPPING_SOURCE_TARGET.createOvfParam(networkDescriptionIndex);
   }

   /**
    * The storage and datastore variants share field names but have different parameter class
    * prefixes, so they resolve to distinct parameter names.
    */
   public static OvfParam storageTargetDiskProvisioningType() {
      return SimpleOvfParam.STORAGE_TARGET_PROVISIONING_TYPE;
   }

   public static OvfParam storageTargetProfile() {
      return SimpleOvfParam.STORAGE_TARGET_PROFILE;
   }

   /**
    * @param diskGroupIndex the zero-based index in the list of disk groups described by the
    *           Envelope
    * @return a parameter template which creates the disk_groups[n].target_profile parameter mapping
    *         according to the disk group index
    */
   public static OvfParam storageDiskGroupTargetProfile(int diskGroupIndex) {
      return PredefinedListOvfParam.STORAGE_DISK_GROUP_TARGET_PROFILE.createOvfParam(diskGroupIndex);
   }

   /**
    * @param diskGroupIndex the zero-based index in the list of disk groups described by the
    *           Envelope
    * @return a parameter template which creates the disk_groups[n].target_provisioning_type
    *         parameter mapping according to the disk group index
    */
   public static OvfParam storageDiskGroupTargetProvisioningType(int diskGroupIndex) {
      return PredefinedListOvfParam.STORAGE_DISK_GROUP_TARGET_PROVISIONING_TYPE.createOvfParam(diskGroupIndex);
   }

   public static OvfParam datastoreTargetDiskProvisioningType() {
      return SimpleOvfParam.DATASTORE_TARGET_PROVISIONING_TYPE;
   }

   public static OvfParam datastoreTargetProfile() {
      return SimpleOvfParam.DATASTORE_TARGET_PROFILE;
   }

   public static OvfParam datastoreTargetDatastore() {
      return SimpleOvfParam.DATASTORE_TARGET_DATASTORE;
   }

   /**
    * @param diskGroupIndex the zero-based index in the list of disk groups described by the
    *           Envelope
    * @return a parameter template which creates the disk_groups[n].target_profile parameter mapping
    *         according to the disk group index
    */
   public static OvfParam datastoreDiskGroupTargetProfile(int diskGroupIndex) {
      // The field path matches storageDiskGroupTargetProfile, but the DatastoreMappingParams
      // prefix keeps the resulting name distinct.
      return PredefinedListOvfParam.DATASTORE_DISK_GROUP_TARGET_PROFILE.createOvfParam(diskGroupIndex);
   }

   /**
    * @param diskGroupIndex the zero-based index in the list of disk groups described by the
    *           Envelope
    * @return a parameter template which creates the disk_groups[n].target_datastore parameter
    *         mapping according to the disk group index
    */
   public static OvfParam datastoreDiskGroupTargetDatastore(int diskGroupIndex) {
      return PredefinedListOvfParam.DATASTORE_DISK_GROUP_TARGET_DATASTORE.createOvfParam(diskGroupIndex);
   }

   /**
    * @param diskGroupIndex the zero-based index in the list of disk groups described by the
    *           Envelope
    * @return a parameter template which creates the disk_groups[n].target_provisioning_type
    *         parameter mapping according to the disk group index
    */
   public static OvfParam datastoreDiskGroupTargetProvisioningType(int diskGroupIndex) {
      return PredefinedListOvfParam.DATASTORE_DISK_GROUP_TARGET_PROVISIONING_TYPE.createOvfParam(diskGroupIndex);
   }

   /**
    * @param groupIndex the zero-based index in the list of scaleout groups described by the
    *           Envelope
    * @return a parameters template which creates the groups[n].instance_count parameter
    */
   public static OvfParam scaleOutGroupInstanceCount(int groupIndex) {
      // Each call creates a new parameter for the given group index rather than returning a shared
      // constant.
      return PredefinedListOvfParam.SCALE_OUT_GROUP_INSTANCE_COUNT.createOvfParam(groupIndex);
   }

   public static OvfParam extensionAcceptRegistration() {
      return SimpleOvfParam.EXTENSION_ACCEPT;
   }

   public static OvfParam vserviceDependencies() {
      return SimpleOvfParam.VSERVICE_DEPENDENCIES;
   }

   /**
    * Resolves to the customizations field of VcenterGuestCustomizationParams.
    */
   public static OvfParam guestCutomizationMap() {
      return SimpleOvfParam.GUEST_CUSTOMIZATION_MAP;
   }

}
