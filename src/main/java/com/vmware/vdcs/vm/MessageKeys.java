package com.vmware.vdcs.vm;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Message keys used for VDCS Platform Base override bundle.
 *
 * Do not change the enum field name unless extreme caution
 * regarding other projects using these keys is taken.
 */
public enum MessageKeys implements BaseMessageKeys {
   /** vCD: set concurrent access violation */
   concurrent_access,
   /** vCD: set datastore not writable error */
   datastore_not_writable,
   /** vCD: set duplicateName violation */
   duplicate_name,
   /** vCD: set file fault violation */
   file_fault,
   /** vCD: generic VIM message */
   generic_vim_message,
   /** vCD: set inaccessible datastore error */
   inaccessible_datastore,
   /** vCD: set invalid argument violation */
   invalid_argument,
   /**
    * Constants without a doc comment are still keys that other projects may use. The header
    * warning about renaming applies to them too.
    */
   invalid_name,
   invalid_datastore,
   /** vCD: set invalid state violation */
   invalid_state,
   /** vCD: set migration fault violation */
   migration_fault,
   /** vCD: set not found error */
   not_found,
   /** vCD: set task in progress violation */
   task_in_progress,
   /** vCD: set vc insufficient resource error */
   vc_insufficient_resource,
   busy_entity,
   object_not_found,
   operation_canceled,
   null_param,
   not_vdc_vm,
   missing_vdc_in_spec,
   missing_network_in_spec,
   no_placement_solution_found,
   empty_placement_solution,
   vdc_has_no_cluster,
   cluster_not_in_vm_vdc,
   template_vm,
   cannot_relocate_to_same_vdc_with_storage_change,
   cannot_relocate_to_same_vdc_with_network_change,
   cannot_relocate_to_same_vdc_with_policy_change,
   cannot_relocate_to_same_vdc_with_vrp_change,
   cannot_relocate_to_same_vdc_with_vapp_change,
   invalidspec_vapp_not_in_vrp,
   invalidspec_vapp_not_in_vdc,
   invalidspec_vrp_not_in_vdc,
   invalidspec_vdc_not_specified,
   storage_profile_out_of_compliance,
   unknown_compliance_status,
   invalid_usb_controller_type,
   invalid_nic_type,
   invalid_ethernet_card_nic_type,
   invalid_nic_format,
   invalid_mac_address_type,
   invalid_manual_mac_address_type,
   invalid_nic_connection,
   invalid_nic_connection_type,
   invalid_serial_port_backing_type,
   invalid_serial_port_pipe_backing_endpoint,
   invalid_serial_port_uri_backing_direction,
   invalid_parallel_port_backing_type,
   disk_not_found,
   disk_controller_not_found,
   nic_not_found,
   cannot_edit_usb_controller,
   invalid_device_id,
   invalid_device_ids,
   invalid_disk_device_ids,
   invalid_guest_os,
   /** vdcs: specified number of floppy drives is invalid */
   invalid_number_of_floppies,
   invalid_sound_card_type,
   invalid_sound_card_type_null,
   invalid_storage_profile_ids,
   invalid_vapp_id,
   invalid_vm_id,
   invalid_hardware_version,
   invalid_number_of_usbs,
   invalid_usb_family,
   invalid_usb_speed,
   invalid_device_ids_for_update,
   /** vdcs: unknown value for resource allocation (cpu and memory) of shares level */
   unknown_allocation_shares_level,
   /** vdcs: unknown vim value for resource allocation (cpu and memory) of shares level */
   unknown_vim_allocation_shares_level,
   /** vdcs: VM is not eligible for remediation */
   vm_not_eligible_for_remediation,
   /** vdcs: VM located in a resource pool is not eligible for remediation */
   vm_in_rp_not_eligible_for_remediation,
   /** vdcs: Type of CdRom device is not recognized */
   unknown_cdrom_type,
   /** vdcs: Type of Floppy device is not recognized */
   unknown_floppy_type,
   /** vdcs: Type of Parallel Port device is not recognized */
   unknown_parallel_port_type,
   /** vdcs: Type of Serial Port device is not recognized */
   unknown_serial_port_type,
   /** vdcs: Type of Sound Card device is not recognized */
   unknown_soundcard_type,
   /** vdcs: Type of Disk Controller device is not recognized */
   unknown_disk_controller_type,
   /** vdcs: Type of Firmware is not recognized */
   unknown_firmware_type,
   /** vdcs: Type of USB controller is not recognized */
   unknown_usb_type,
   /** vdcs: Disk Spec is not recognized */
   unknown_disk_spec,
   /** vdcs: VM delete on failure of create VM */
   failed_to_delete_vm_on_create_vm_failure,
   /** vdcs: VM delete on cancel */
   failed_to_delete_vm_on_create_vm_cancel,
   failed_to_delete_vm_on_clone_vm_cancel,
   failed_to_create_service_locator_for_vc,
   failed_to_relocate_vm_in_vc,
   failed_to_clone_vm_in_vc,
   failed_to_reconfigure_network,
   cannot_update_vm_vrp_vapp,
   vm_config_fault,
   vrp_deploy_insufficient_resource,
   vdcs_service_unavailable,
   /** vdcs: Cannot add USB because no compatible controller was found. */
   cannot_add_usb_no_usb_controller_found,
   cannot_add_ehci_controller_while_uhci_controller_exist,
   too_many_usb_controller_specified,
   no_clusters_in_vdc,
   /**
    * The semicolon closes the constant list. New keys go before it, and insertion order also sets
    * each constant's ordinal.
    */
   cluster_has_no_available_hosts;

   /** The Constant VDCS_NAME_PROJECT_NAME. */
   private static final String VDCS_NAME_PROJECT_NAME = "ovfs-main.vdcs.vm";
   /**
    * Each constant holds its own helper, built once when the enum is initialized.
    */
   private final MessageKeysUtil util;

   /**
    * Passes the constant itself, the "com.vmware.vdcs." prefix and the project name to the helper.
    * All three overrides below only delegate to it, so this call alone decides the bundle key and
    * the default text.
    */
   private MessageKeys() {
      util = new MessageKeysUtil(this, "com.vmware.vdcs.", VDCS_NAME_PROJECT_NAME);
   }

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   /**
    * The varargs are passed to the helper unchanged, both here and in getLocalizable.
    */
   @Override
   public String getDefault(final Object... params) {
      return util.getDefault(params);
   }

   @Override
   public LocalizableMessage getLocalizable(final Object... params) {
      return util.getLocalizable(params);
   }
 }
