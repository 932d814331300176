package com.vmware.vdcs.config;

import java.util.Map;

/**
 * Typed access to the properties declared by ConfigKey. Values are always written as strings.
 */
public interface VdcsConfiguration {

    String get(ConfigKey key);

    int getInt(ConfigKey key);

    long getLong(ConfigKey key);

    boolean getBoolean(ConfigKey key);

    void set(ConfigKey key, String val);

    /**
     * Return configuration (name, value) list.
     *
     * @return configuration list
     */
    Map<String, String> list();
}
