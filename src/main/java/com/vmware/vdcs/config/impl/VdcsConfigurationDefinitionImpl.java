/*
 * Builds the SCM configuration definition for VDCS once, in the constructor. Every ConfigKey
 * constant becomes one property descriptor from its name, title, description, type, facets and
 * extra attributes. The descriptors are wrapped in a single "vdcs.py" definition with the service
 * title, label and description keys. getDefintion returns that same instance on every call.
 */
package com.vmware.vdcs.config.impl;

import com.vmware.vdcs.config.ConfigKey;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vsphere.vcde.scm.ScmConfigDefinition;
import com.vmware.vsphere.vcde.scm.ScmConfigurationUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.annotation.Order;

@Order(3)
public class VdcsConfigurationDefinitionImpl implements ScmConfigDefinition {

   private final ConfigurationDefinition CONFIG_RESOURCES;

    public VdcsConfigurationDefinitionImpl() {
        ConfigKey[] configKeys = ConfigKey.values();
        // The list is sized to the number of constants because exactly one descriptor is added per
        // key, in declaration order.
        List<PropertyDescriptor> configDescriptors = new ArrayList<>(configKeys.length);
        for (ConfigKey key : configKeys) {
            configDescriptors.add(
                 ScmConfigurationUtil.prop(
                         key.keyName(),
                         key.title(),
                         key.description(),
                         key.type(),
                         key.constraintParams(),
                         false,
                         key.getAdditionalProps()));
        }

        // The array passed to toArray is sized to configKeys.length, which matches the list size,
        // so the list fills it directly.
        CONFIG_RESOURCES =
             new ConfigurationDefinition("vdcs.py", ScmConfigurationUtil.type(
                     "vdcs.service.title",
                     "vdcs.service.label",
                     "vdcs.service.description",
                     configDescriptors.toArray(new PropertyDescriptor[configKeys.length])));
    }

    @Override
    public ConfigurationDefinition getDefintion() {
        return CONFIG_RESOURCES;
    }

    /**
     * Returns true for any key and value, so no change is rejected by this definition.
     */
    @Override
    public boolean validate(String key, Object value) {
        // TODO Implement validation.
        // Make sure that you don't make any configuration changes during validation, since you don't know
        // whether the change will be accepted or not.
        return true;
    }

}
