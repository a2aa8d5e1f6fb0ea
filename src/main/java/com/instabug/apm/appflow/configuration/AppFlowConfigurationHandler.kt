/*
 * Applies the "traces" section of a configuration JSON to the app flow provider.
 * handleConfigurations checks for that key, and parseAppFlowConfigs writes the enabled flag, then
 * either resets the provider or caches the limits. Any exception is reported and logged rather
 * than thrown.
 */
package com.instabug.apm.appflow.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class AppFlowConfigurationHandler(
    private val configurationProvider: AppFlowConfigurationProvider
) : ConfigurationHandler {

    private fun parseAppFlowConfigs(configs: JSONObject) {
        // If "traces" is present but is not a JSON object, optJSONObject returns null and nothing
        // changes, not even a reset.
        configs.optJSONObject("traces")?.let {
            val enabled = it.optBoolean("enabled", false)
            configurationProvider.featureEnabled = enabled
            // reset() clears every stored value, including the flag just written.
            if (!enabled) {
                reset()
            } else {
                cacheAppFlowConfigs(it)
            }
        }
    }

    /**
     * A missing key falls back to the same default the provider's preference uses; for example, no
     * "store_limit" stores 1000.
     */
    private fun cacheAppFlowConfigs(configsJSON: JSONObject) {
        configurationProvider.apply {
            attributesEnabled = configsJSON.optBoolean("attributes_enabled", true)
            requestLimit = configsJSON.optInt("limit_per_request", 200)
            storeLimit = configsJSON.optInt("store_limit", 1000)
            attributesStoreLimit = configsJSON.optInt("store_attributes_limit", 5)
            idlingTimeThresholdMs = configsJSON.optInt("idling_time_threshold_ms", 60000)
        }
    }

    private fun handleNullConfigurationObject() {
        APMLogger.logSDKProtected("Can't parse app flow configurations, object is null.")
        reset()
    }

    /**
     * A null object is ignored entirely, while an object without "traces" resets the provider.
     */
    override fun handleConfigurations(configsJSON: JSONObject?) {
        runCatching {
            if (configsJSON != null) {
                if (configsJSON.has("traces"))
                    parseAppFlowConfigs(configsJSON)
                else
                    handleNullConfigurationObject()
            }
        }.onFailure { throwable ->
            val message = constructErrorMessage(null, throwable)
            InstabugCore.reportError(throwable, message)
            InstabugSDKLogger.e("IBG-Core", message, throwable)
        }
    }

    override fun reset() {
        configurationProvider.reset()
    }
}
