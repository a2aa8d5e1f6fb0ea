/*
 * Defines the string keys accepted by the feature availability checks; SOURCE retention means the
 * StringDef constraint is only checked by tooling and never exists at runtime.
 */
package com.instabug.apm.configuration.cp

import androidx.annotation.StringDef

/**
 * APM features whose availability can be queried.
 */
@Retention(AnnotationRetention.SOURCE)
@StringDef(
    APMFeature.SCREEN_LOADING,
    APMFeature.NETWORK_INTERCEPTION_ENABLED,
    APMFeature.CP_NATIVE_INTERCEPTION_ENABLED,
    APMFeature.APM_NETWORK_PLUGIN_INSTALLED
)
annotation class APMFeature {
    companion object {
        const val SCREEN_LOADING = "screen_loading"
        const val NETWORK_INTERCEPTION_ENABLED = "network_interception_enabled"
        const val CP_NATIVE_INTERCEPTION_ENABLED = "cp_native_interception_enabled"
        const val APM_NETWORK_PLUGIN_INSTALLED = "network_plugin_installed"
    }
}
