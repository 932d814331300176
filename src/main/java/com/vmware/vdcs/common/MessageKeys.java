/*
 * Localizable message keys for VDCS errors and input checks. Each constant hands bundle-key
 * lookup, default text and LocalizableMessage creation to its own MessageKeysUtil.
 */
package com.vmware.vdcs.common;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

public enum MessageKeys implements BaseMessageKeys {
    // Input fields
    field_out_of_range,
    product_name_is_only_prefix,
    product_name_mismatch,
    product_prefix_missing,
    property_id_not_specified,
    property_name_mismatch,
    property_name_is_only_prefix,
    property_prefix_missing,
    client_token_is_invalid_uuid,

    // Server side errors
    object_not_found,

    // Deploy for DRS enabled cluster
    require_drs_enabled_cluster;

    /**
     * The util is built once per constant with that constant as its key source, the
     * "com.vmware.vdcs." prefix and the "ovfs-main.vdcs.common" bundle, so all three overrides
     * return values tied to that constant.
     */
    private final MessageKeysUtil util = new MessageKeysUtil(this, "com.vmware.vdcs.", "ovfs-main.vdcs.common");

    @Override
    public String getBundleKey() {
        return this.util.getBundleKey();
    }

    @Override
    public String getDefault(Object... args) {
        return this.util.getDefault(args);
    }

    @Override
    public LocalizableMessage getLocalizable(Object... args) {
        return this.util.getLocalizable(args);
    }
}
