/*
 * Defines the localization keys for OVF service messages, one enum constant per message. Each
 * constant builds its own helper, bound to a fixed key prefix and bundle name, and the three
 * interface methods only forward to it. Callers pick a constant and ask it for the bundle key, a
 * default text or a vAPI LocalizableMessage, passing any format arguments through.
 */
package com.vmware.ovfs;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Localization message keys for ovfs-main ovfs properties file.
 */
public enum MessageKeys implements BaseMessageKeys {

   /**
    * Constants carry no data or behavior of their own; everything comes from the shared helper
    * field below, so adding a message key here means adding one constant, with matching text in
    * the bundle.
    */
   auxiliary_files_retrieval_failed,
   cannot_create_export_lease,
   cannot_create_snapshot,
   cannot_find_sdrs_datastore_for_disk,
   cannot_find_sdrs_datastore_for_vmhome,
   capture_invalid_source_type,
   capture_unsupported_source_encrypted,
   export_flag_extraconfig,
   export_flag_preserve_mac,
   export_invalid_source,
   export_invalid_source_both,
   export_lease_completed,
   export_lease_failed,
   export_lease_not_found,
   failed_to_recommend_sdrs_datastore,
   found_non_user_configurable_properties,
   http_get_error_service_unavailable,
   http_get_error_resource_inaccessible,
   http_put_error_service_unavailable,
   http_put_error_resource_inaccessible,
   import_flag_lax_description,
   import_lease_completed,
   import_lease_failed,
   import_lease_not_found,
   instantiate_already_requested,
   instantiate_unexpected_ovf_parameter,
   instantiate_not_supported_for_library_optimized_for_remote_publish,
   invalid_certificate_file,
   invalid_certificate_manifest_checksum,
   invalid_instantiation_parameters,
   invalid_library_item,
   invalid_manifest_checksum_mismatch,
   invalid_manifest_file,
   invalid_ovf_descriptor,
   invalid_ovf_parameter,
   invalid_power_state,
   invalid_progress_value,
   invalid_pull_source,
   invalid_server_id,
   invalid_rp_target,
   invalid_rp_target_no_ref,
   invalid_state_for_operation,
   invalid_state_for_progress,
   invalid_target_for_instantiate,
   invalid_resource_pool_type_for_storage_profile,
   library_item_file_uri_inaccessible,
   library_item_files_not_prepared,
   missing_ovf_parameter,
   missing_privilege_entity,
   missing_privilege_ovf_parameter,
   no_allocate_datastore,
   no_compatible_host_hw_version,
   no_datacenter,
   no_datastore,
   no_vservice_providers_for_type,
   not_accessible_ovf_parameter,
   no_target_networks,
   no_accessible_target_networks,
   nvram_deviceurl_not_available,
   object_not_found,
   permission_check_failed,
   permission_denied,
   require_target_datastore_for_drs_disabled_cluster,
   resource_pool_not_found,
   size_too_many_vapps,
   size_too_many_vms,
   storage_pod_and_profile,
   too_long_ovf_parameter,
   size_too_many_vservice_dependencies_ovf_parameter,
   target_datastore_in_sdrs_storage_pod,
   transfer_failed,
   transfer_failed_ovf_unavailable,
   transfer_failed_mf_cert_retrieval_timeout,
   transfer_in_error_state,
   unexpected_error_activity_completed_without_result,
   unexpected_error_config_spec_not_found,
   unexpected_error_library_item_file_is_in_error_state,
   unexpected_error_mismatch_number_of_properties_and_objects,
   unexpected_error_no_message,
   unexpected_error_no_target_endpoint_for_disk_item,
   unexpected_error_not_one_property,
   unexpected_error_null_property_result,
   unexpected_error_unexpected_property_type,
   unexpected_error_unexpected_task_state,
   unexpected_event,
   unexpected_ovf_parameter,
   unexpected_source_type,
   unsupported_export_target_content_type,
   unsupported_gzip_compression,
   unsupported_ovf_parameter,
   unsupported_pmem_home,
   vmw_extra_config_cannot_exclude_required,
   vmw_extra_config_cannot_blacklist_required,
   vmw_extra_config_cannot_include_blacklist,
   vmw_extra_config_blacklist_not_required,
   vmw_extra_config_accept_others,
   cannot_find_accessible_datastore,
   cannot_find_accessible_datastore_host,
   cannot_find_accessible_host,
   cannot_process_vservice_section,
   inaccessible_datastore_host,
   vservice_manager_error,
   vservice_not_supported,
   no_config_for_build,
   unknown_build_for_host,
   unknown_hosts_for_cr,
   unknown_cr_for_rp,
   hardware_version_not_supported,
   os_not_supported_on_all,
   os_not_supported,
   default_os_not_supported,
   /**
    * The semicolon after the last constant ends the constant list, so that the field and methods
    * can follow inside the enum body.
    */
   unhandled_error;

   /**
    * An instance field, so each constant gets its own helper when the enum class is initialized.
    * The helper receives the constant itself, the prefix "com.vmware.ovfs." and the bundle name
    * "ovfs-main.ovfs", and all lookups go through it.
    */
   private final MessageKeysUtil util = new MessageKeysUtil(
         this, "com.vmware.ovfs.", "ovfs-main.ovfs");

   @Override
   public String getBundleKey() {
      // Forwards straight to the helper, so the key depends only on this constant and the prefix
      // and bundle given at construction.
      return util.getBundleKey();
   }

   @Override
   public String getDefault(final Object... args) {
      // The varargs array reaches the helper unchanged and in order. With no arguments Java passes
      // an empty array, not null.
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(final Object... args) {
      // Same forwarding as getDefault, but it returns the vAPI standard LocalizableMessage type
      // instead of a plain string.
      return util.getLocalizable(args);
   }

}
