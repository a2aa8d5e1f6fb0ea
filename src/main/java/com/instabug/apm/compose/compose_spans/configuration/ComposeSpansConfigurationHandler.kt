package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

/**
 * Handler for processing compose spans configurations.
 * This handler parses the JSON configuration for compose spans and updates the settings accordingly.
 *
 * @property composeConfigurationProvider The store where the configurations for compose spans are saved.
 */
internal class ComposeSpansConfigurationHandler(
    private val composeConfigurationProvider: ComposeSpansConfigurationProvider
) : ConfigurationHandler {

    /**
     * Parses the JSON object containing compose configurations.
     * Updates the configurations based on the "composables" key.
     *
     * @param configsObject The JSON object containing compose spans configurations.
     */
    private fun parseComposables(configsObject: JSONObject) {
        // A missing "composables" key is handled by the caller, so this branch sees it present; if
        // it is present but not an object, optJSONObject returns null and nothing changes.
        configsObject.optJSONObject("composables")?.let {
            val featureEnabled = it.optBoolean("enabled", false)
            composeConfigurationProvider.featureEnabled = featureEnabled
            // Disabling resets every stored value, which also clears the enabled flag that was
            // just written.
            if (featureEnabled) {
                applyComposeConfigs(it)
            } else {
                reset()
            }
        }
    }

    /**
     * Applies the compose configurations from the composables JSON object to the configurations.
     * This includes settings for backend-driven layouts, screen loading segmentation, UI hangs and limits on requests and storage.
     *
     * @param composablesObject The JSON object containing compose configurations for composables.
     */
    private fun applyComposeConfigs(composablesObject: JSONObject) {
        // Custom layout defaults to on while the other toggles default to off, so a payload that
        // omits the key keeps the custom layout enabled.
        composeConfigurationProvider.composeCustomLayoutBEEnabled = composablesObject.optBoolean("custom_ibg_compose_layout_enabled", true)
        composeConfigurationProvider.screenLoadingSegmentationBeEnabled = composablesObject.optBoolean("screen_loading_enabled", false)
        composeConfigurationProvider.setUiHangsBeEnabled(composablesObject.optBoolean("ui_hangs_enabled", false))

        // Raw limits are stored unchecked; the store applies the limit constraints only when the
        // values are read.
        composeConfigurationProvider.requestLimit = composablesObject.optInt("limit_per_request", 200)
        composeConfigurationProvider.storeLimit = composablesObject.optInt("store_limit", 1000)
    }

    /**
     * Handles the case where the configuration object has no "composables" entry.
     * Logs the error and resets the configurations.
     */
    private fun handleNullConfig() {
        APMLogger.logSDKProtected("Can't parse compose spans configurations, object is null.")
        reset()
    }

    /**
     * Updates the configuration based on the provided JSON object.
     *
     * @param jsonObject The JSON object containing compose spans configurations.
     */
    override fun handleConfigurations(jsonObject: JSONObject?) {
        // A null payload is ignored and does not reset anything, unlike a payload with no
        // "composables" key.
        jsonObject?.let {
            // Any exception while parsing is reported and logged instead of thrown, so a malformed
            // payload leaves the earlier settings in place.
            runCatching {
                if (it.has("composables")) {
                    parseComposables(it)
                } else {
                    handleNullConfig()
                }
            }.onFailure { throwable ->
                val errorMessage = constructErrorMessage(null, throwable)
                InstabugCore.reportError(throwable, errorMessage)
                InstabugSDKLogger.e("IBG-Core", errorMessage, throwable)
            }
        }
    }

    /**
     * Resets all compose configurations to their default values.
     */
    override fun reset() {
        composeConfigurationProvider.reset()
    }
}
