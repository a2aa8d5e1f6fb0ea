package com.instabug.apm.networking

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProvider

/**
 * Helper used to check whether network interception features are enabled.
 */
object ApmNetworkInterceptorHelper {

    /**
     * Nothing shown ever sets this to true, so isPluginFlagEnabled() returns false.
     */
    private var isPluginFlagEnabled: Boolean = false

    /**
     * Looked up again on every access, so each check reflects the currently registered
     * configuration.
     */
    private val networkInterceptionConfigurationProvider: NetworkInterceptionConfigurationProvider?
        get() = ServiceLocator.getNetworkInterceptionConfiguration()

    @JvmStatic
    fun isPluginFlagEnabled(): Boolean {
        return isPluginFlagEnabled
    }

    /**
     * check if native interception is enabled or not
     * @return true if native interception is enabled, false otherwise
     */
    @JvmStatic
    fun isNativeInterceptionEnabled(): Boolean {
        // A missing configuration is treated as disabled.
        return networkInterceptionConfigurationProvider?.isNativeInterceptionEnabled() ?: false
    }

    /**
     * check if graphQl is enabled or not
     * @return true if graphQl is enabled, false otherwise
     */
    @JvmStatic
    fun isGraphQlEnabled(): Boolean {
        // Unlike the other checks, this has no null fallback and relies on the configuration
        // provider being available.
        return ServiceLocator.getApmConfigurationProvider().isNetworkGraphQlFeatureEnabled()
    }

    /**
     * check if grpc interception is enabled or not
     * @return true if grpc is enabled, false otherwise
     */
    @JvmStatic
    fun isGrpcInterceptionEnabled(): Boolean {
        return networkInterceptionConfigurationProvider?.isGrpcInterceptionEnabled() ?: false
    }

    @JvmStatic
    fun isUrlConnectionInterceptionEnabled(): Boolean {
        return networkInterceptionConfigurationProvider?.isUrlConnectionInterceptionEnabled() ?: false
    }

    fun isNetworkSpansEnabled(): Boolean {
        return networkInterceptionConfigurationProvider?.isNetworkSpansEnabled() ?: false
    }
}
