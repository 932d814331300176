/*
 * Reads and writes VDCS settings through the injected SCM ConfigurationService. Every method turns
 * a ConfigKey into its keyName() string before calling the service, so values are stored under
 * those names. list() gathers the current string value of each defined key.
 */
package com.vmware.vdcs.config.impl;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vdcs.config.ConfigKey;
import com.vmware.vdcs.config.VdcsConfiguration;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VdcsConfigurationImpl implements VdcsConfiguration {
    private static final Logger logger = LoggerHelper.getLogger(VdcsConfigurationImpl.class.getName());

    @Autowired
    @Qualifier("ovfsScmConfigurationService")
    private ConfigurationService configService;

    public VdcsConfigurationImpl() {
    }

    @Override
    public String get(ConfigKey key) {
        // The assert runs only when assertions are enabled. Otherwise a null key fails with
        // NullPointerException at key.keyName().
        assert key != null;
        return this.configService.getString(key.keyName());
    }

    @Override
    public int getInt(ConfigKey key) {
        return this.configService.getInt(key.keyName());
    }

    @Override
    public long getLong(ConfigKey key) {
        return this.configService.getLong(key.keyName());
    }

    @Override
    public boolean getBoolean(ConfigKey key) {
        return this.configService.getBoolean(key.keyName());
    }

    @Override
    public void set(ConfigKey key, String value) {
        this.configService.setProperty(key.keyName(), value);
        // The log line is written only after setProperty returns; if it throws, nothing is logged.
        logger.info("Configuration (name: {0}, value: {1}) has been set.", key.keyName(), value);
    }

    /**
     * Return configuration (name, value) list.
     *
     * @return configuration list
     */
    @Override
    public Map<String, String> list() {
        // A new map is built on each call with one entry per ConfigKey, which currently means two
        // entries. Values come from getString.
        Map<String, String> configs = new HashMap<String, String>();
        for (ConfigKey key : ConfigKey.values()) {
            String configName = key.keyName();
            String configValue = this.configService.getString(configName);
            configs.put(configName, configValue);
        }
        return configs;
    }
}
