/*
 * Keeps configuration values in an in-memory ArrayMap and returns a stored value only when its
 * class fits the caller's fallback.
 */
package com.instabug.apm.configuration;

import androidx.collection.ArrayMap;

import java.util.Map;

public class APMPerSessionConfigurationProviderImpl implements APMPerSessionConfigurationProvider {

    private Map<String, Object> configurationMap = new ArrayMap<>();
    @Override
    public void putConfiguration(String key, Object value) {
        configurationMap.put(key, value);
    }

    @Override
    public Object getConfiguration(String key, Object value) {
        Object config = configurationMap.get(key);
        // The fallback must be an instance of the stored value's class: a stored Integer 5 read
        // with fallback 0 gives 5, with Boolean false gives false, and with null gives null.
        if (config != null && config.getClass().isInstance(value)) {
            return config;
        }
        return value;
    }
}
