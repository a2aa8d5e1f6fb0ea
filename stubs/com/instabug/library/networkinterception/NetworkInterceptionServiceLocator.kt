// Stand-in for the core SDK (com.instabug.library), which can't be had: the core's network interception settings, kept in the
// app's SharedPreferences (file "instabug_network_interception").
package com.instabug.library.networkinterception

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider

object NetworkInterceptionServiceLocator {
    private const val PREFS_NAME = "instabug_network_interception"
    private const val KEY_CP_NATIVE_INTERCEPTION = "cp_native_interception_enabled"

    private val configurationProvider = object : IBGNetworkInterceptionConfigurationProvider {
        /** False until the host turns it on (or while there is no context). */
        override val isCPNativeInterceptionEnabled: Boolean
            get() = prefs()?.getBoolean(KEY_CP_NATIVE_INTERCEPTION, false) ?: false
    }

    @JvmStatic
    fun getConfigurationProvider(): IBGNetworkInterceptionConfigurationProvider = configurationProvider

    /** For the host (the core's remote configuration): persists the flag; needs Instabug.build first. */
    @JvmStatic
    fun setCPNativeInterceptionEnabled(enabled: Boolean) {
        val prefs = checkNotNull(prefs()) { "No application context: Instabug.build(context) was not called" }
        prefs.edit().putBoolean(KEY_CP_NATIVE_INTERCEPTION, enabled).apply()
    }

    private fun prefs(): SharedPreferences? =
        Instabug.getApplicationContext()?.let { CoreServiceLocator.getInstabugSharedPreferences(it, PREFS_NAME) }
}
