package com.instabug.apm.configuration

import org.json.JSONObject

/**
 * A handler that operates on a json of the APM configurations.
 */
interface ConfigurationHandler {
    /**
     * handles a JSONObject that contains new APM configurations.
     *
     * @param configsJson the APM configurations json.
     */
    fun handleConfigurations(configsJson: JSONObject?)

    /**
     * Returns the handler to its state before any configurations were handled.
     */
    fun reset()
}
