/*
 * Lists the non-indexed import parameters, each one naming a single field of an OVF import
 * parameter structure. Each constant builds its full name once, in the constructor, from the type
 * string for its structure class plus a dot and the field name. getName and toString both return
 * that stored name, so a constant's string form can be used directly as the parameter key, and
 * getAll exposes every constant.
 */
package com.vmware.ovfs.params;

import com.vmware.ovfs.OvfCommons;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DeploymentOptionParams;
import com.vmware.vcenter.ovf.EulaParams;
import com.vmware.vcenter.ovf.ExtraConfigParams;
import com.vmware.vcenter.ovf.IpAllocationParams;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vcenter.ovf.StorageMappingParams;
import com.vmware.vcenter.ovf.VServiceParams;
import com.vmware.vcenter.ovf.VcenterExtensionParams;
import com.vmware.vcenter.ovf.VcenterGuestCustomizationParams;

import java.util.Arrays;
import java.util.Collection;

/**
 * A set of supported non-list OvfParam. 
 */
enum SimpleOvfParam implements OvfParam {

   NAME(NameAndProductParams.class, "name"),
   PRODUCT_URL(NameAndProductParams.class, "product_url"),
   VENDOR_URL(NameAndProductParams.class, "vendor_url"),

   DEPLOYMENT_OPTION_KEY(DeploymentOptionParams.class, "selected_key"),

   EULA_ALL_EULA_ACCEPTED(EulaParams.class, "all_EULA_accepted"),

   IP_PROTOCOL(IpAllocationParams.class, "ip_protocol"),
   IP_ALLOCATION_POLICY(IpAllocationParams.class, "ip_allocation_policy"),

   /**
    * The storage and datastore constants share field names such as target_provisioning_type and
    * target_profile, and only the prefix taken from their different structure classes tells them
    * apart.
    */
   STORAGE_TARGET_PROVISIONING_TYPE(StorageMappingParams.class, "target_provisioning_type"),
   STORAGE_TARGET_PROFILE(StorageMappingParams.class, "target_profile"),

   DATASTORE_TARGET_PROVISIONING_TYPE(DatastoreMappingParams.class, "target_provisioning_type"),
   DATASTORE_TARGET_PROFILE(DatastoreMappingParams.class, "target_profile"),
   DATASTORE_TARGET_DATASTORE(DatastoreMappingParams.class, "target_datastore"),

   EXTENSION_ACCEPT(VcenterExtensionParams.class, "registration_accepted"),

   GUEST_CUSTOMIZATION_MAP(VcenterGuestCustomizationParams.class, "customizations"),

   VSERVICE_DEPENDENCIES(VServiceParams.class, "dependencies"),
   
   PROPERTY_PARAMS(PropertyParams.class, "properties"),

   /**
    * These field names are camelCase, unlike the snake_case names above, and they are joined to
    * the prefix exactly as written.
    */
   EXTRA_CONFIG_INCLUDE_KEYS(ExtraConfigParams.class, "includeKeys"),
   
   EXTRA_CONFIG_EXCLUDE_KEYS(ExtraConfigParams.class, "excludeKeys");

   private final String paramName;

   private SimpleOvfParam(Class<? extends Structure> paramClass, String fieldName) {
      // The prefix comes from OvfCommons.getType and the field name is appended after a literal
      // dot, so a NameAndProductParams type string T yields "T.name" for NAME.
      this.paramName = OvfCommons.getType(paramClass) + "." + fieldName;
   }

   @Override
   public String getName() {
      return paramName;
   }

   /**
    * Returns the same string as getName, so logging or concatenating a constant shows the
    * parameter key rather than the enum constant name.
    */
   @Override
   public String toString() {
      return paramName;
   }

   public static Collection<SimpleOvfParam> getAll() {
      return Arrays.asList(SimpleOvfParam.values());
   }

}
