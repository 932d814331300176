/*
 * Enumerates the localization keys for vApp messages, each constant delegating bundle-key lookup,
 * default text and localizable-message construction to its own MessageKeysUtil.
 */
package com.vmware.vdcs.vapp;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

public enum MessageKeys implements BaseMessageKeys {
    both_vdc_and_resource_pool_specified,
    duplicate_name,
    invalid_name,
    name_is_empty,
    operation_only_allowed_for_top_level_vapp,
    operation_only_allowed_for_vm_that_is_part_of_vapp,
    resource_pool_not_found,
    unable_to_find_target_cluster,
    unable_to_find_datastore_for_vm,
    vapp_busy,
    vapp_not_found,
    vdc_not_specified,
    vdc_or_resource_pool_not_specified,
    vm_not_found;

    /**
     * Each constant builds its own helper from itself plus the fixed prefix and bundle name, so a
     * new constant needs no other change here.
     */
    private final MessageKeysUtil util = new MessageKeysUtil(this, "com.vmware.vdcs.", "ovfs-main.vdcs.vapp");

    @Override
    public String getBundleKey() {
        return util.getBundleKey();
    }

    @Override
    public String getDefault(final Object... args) {
        return util.getDefault(args);
    }

    @Override
    public LocalizableMessage getLocalizable(final Object... args) {
        return util.getLocalizable(args);
    }
}
