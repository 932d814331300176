/*
 * Builds a VmExtraSettingsModel for a VM from its vSphere ConfigInfo by copying the extra-config
 * options into a key-to-string map. The map is set only when at least one option exists, so for a
 * VM with no extra config the model's extra config is never assigned.
 */
package com.vmware.vdcs.util;

import com.vmware.vcenter.vdcs.VmExtraSettingsModel;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class ExtraSettingsUtils {
    public static VmExtraSettingsModel createExtraSettingsModel(String vmId, ConfigInfo configInfo) {
        VmExtraSettingsModel extraSettings = new VmExtraSettingsModel();
        extraSettings.setId(vmId);
        OptionValue [] extraConfigs = configInfo.getExtraConfig();
        if (extraConfigs != null && extraConfigs.length > 0) {
            Map<String, String> extraConfigMap = new HashMap<String, String>();
            for (OptionValue extraConfig : extraConfigs) {
                String key = extraConfig.getKey();
                // ObjectUtils.toString turns a null value into an empty string. If a key appears
                // twice, the later option's value replaces the earlier one.
                String value = ObjectUtils.toString(extraConfig.getValue());
                extraConfigMap.put(key, value);
            }
            extraSettings.setExtraConfig(extraConfigMap);
        }
        return extraSettings;
    }
}
