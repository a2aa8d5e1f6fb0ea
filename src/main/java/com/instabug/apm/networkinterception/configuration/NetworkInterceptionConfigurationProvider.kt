/*
 * Defines the network interception settings: setters for the stored feature flags and sanitization
 * keywords, derived is...Enabled checks, and resets that restore the stored values to their
 * defaults.
 */
package com.instabug.apm.networkinterception.configuration

internal interface NetworkInterceptionConfigurationProvider {
    fun setKeywordSanitizationFeatureEnabled(enabled: Boolean)

    fun getIBGSanitizationKeywords(): Set<String>

    fun setIBGSanitizationKeywords(keywords: Set<String>)

    fun setNetworkSpansFeatureEnabled(enabled: Boolean)

    fun setCpNativeInterceptionFeatureEnabled(enabled: Boolean)

    fun isNetworkSpansEnabled(): Boolean

    fun isCPNativeInterceptionEnabled(): Boolean

    fun isNativeInterceptionEnabled(): Boolean

    fun isGrpcInterceptionEnabled(): Boolean

    fun isUrlConnectionInterceptionEnabled(): Boolean

    fun isKeywordSanitizationEnabled(): Boolean

    fun resetIBGSanitizationKeywords()

    fun reset()
}
