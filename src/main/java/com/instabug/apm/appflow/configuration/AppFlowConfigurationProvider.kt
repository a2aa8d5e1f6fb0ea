/*
 * Declares app flow settings that can be read and written, a read-only enabled flag, and reset for
 * clearing stored values.
 */
package com.instabug.apm.appflow.configuration

internal interface AppFlowConfigurationProvider {
    var featureEnabled: Boolean
    val enabled: Boolean
    var attributesEnabled: Boolean
    var requestLimit: Int
    var storeLimit: Int
    var attributesStoreLimit: Int
    var idlingTimeThresholdMs: Int
    fun reset()
}
