package com.instabug.apm.configuration;

import androidx.annotation.Nullable;

/**
 * Implementations receive the raw configuration string, which may be null, and report the outcome
 * as a boolean.
 */
public interface APMConfigurationHandler {

    /**
     * Handle APM configurations.
     *
     * @param configuration Nullable string containing the APM configuration.
     */
    boolean handleConfiguration(@Nullable String configuration);
}
