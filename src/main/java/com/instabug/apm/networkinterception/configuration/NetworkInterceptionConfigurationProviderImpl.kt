/*
 * Keeps the network interception feature flags and the sanitization keywords in preference-backed
 * properties. Each is...Enabled check combines these with the general APM config and a platform
 * check. The setters write the stored values directly, and every check reads them again on each
 * call, so a change takes effect on the next check. reset restores the same defaults that the
 * properties are declared with.
 */
package com.instabug.apm.networkinterception.configuration

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMPreferencePropertyFactory
import com.instabug.apm.di.Provider

internal class NetworkInterceptionConfigurationProviderImpl(
    private val apmConfig: APMConfigurationProvider,
    preferencePropertyFactory: APMPreferencePropertyFactory,
    private val isCurrentPlatformCpProvider: Provider<Boolean>,
) : NetworkInterceptionConfigurationProvider {

    private var keywordSanitizationFeatureEnabledPref: Boolean by preferencePropertyFactory.create(
        "IS_KW_SANITIZATION_FEATURE_ENABLED",
        true
    )

    private var iBGSanitizationKeywordsPref: Set<String> by preferencePropertyFactory.create(
        "SANITIZATION_KEYWORDS",
        DEFAULT_IBG_SANITIZATION_KEYWORDS
    )

    private var networkSpansFeatureEnabledPref: Boolean by preferencePropertyFactory.create(
        "network_spans_enabled",
        false
    )

    private var cpNativeInterceptionFeatureEnabledPref: Boolean by preferencePropertyFactory.create(
        "cp_native_interception_enabled",
        true
    )

    private fun isNetworkEnabled(): Boolean = apmConfig.isNetworkEnabled

    /**
     * On a platform that is not CP, cpCondition is ignored; on a CP platform it must also hold.
     * For example, with network enabled on a CP platform and cpCondition false, the result is
     * false.
     */
    private fun isNativeInterceptionEnabled(cpCondition: Boolean): Boolean =
        isNetworkEnabled() && (!isCurrentPlatformCpProvider() || cpCondition)

    fun getKeywordSanitizationFeatureEnabled(): Boolean = keywordSanitizationFeatureEnabledPref
    override fun setKeywordSanitizationFeatureEnabled(enabled: Boolean) {
        keywordSanitizationFeatureEnabledPref = enabled
    }

    /**
     * used to get and set the IBG Sanitization Keywords
     */
    override fun getIBGSanitizationKeywords(): Set<String> = iBGSanitizationKeywordsPref

    override fun setIBGSanitizationKeywords(keywords: Set<String>) {
        iBGSanitizationKeywordsPref = keywords
    }

    fun getNetworkSpansFeatureEnabled(): Boolean = networkSpansFeatureEnabledPref
    override fun setNetworkSpansFeatureEnabled(enabled: Boolean) {
        networkSpansFeatureEnabledPref = enabled
    }

    fun getCpNativeInterceptionFeatureEnabled(): Boolean = cpNativeInterceptionFeatureEnabledPref
    override fun setCpNativeInterceptionFeatureEnabled(enabled: Boolean) {
        cpNativeInterceptionFeatureEnabledPref = enabled
    }

    /**
     * On a CP platform, spans need both the CP native flag and the spans flag. On other platforms
     * only the network setting matters, and the stored spans flag has no effect.
     */
    override fun isNetworkSpansEnabled(): Boolean =
        isNativeInterceptionEnabled(
            getCpNativeInterceptionFeatureEnabled() &&
                getNetworkSpansFeatureEnabled()
        )

    /**
     * Unlike the other checks, this one does not consult the platform check.
     */
    override fun isCPNativeInterceptionEnabled(): Boolean =
        isNetworkEnabled() && getCpNativeInterceptionFeatureEnabled()

    override fun isNativeInterceptionEnabled(): Boolean =
        isNativeInterceptionEnabled(getCpNativeInterceptionFeatureEnabled())

    /**
     * gRPC interception needs native interception to be enabled and also the gRPC flag from the
     * APM config.
     */
    override fun isGrpcInterceptionEnabled(): Boolean =
        isNativeInterceptionEnabled() && apmConfig.isNetworkGrpcInterceptionFeatureEnabled

    /**
     * URL connection interception is off on a CP platform, whatever the stored flags say.
     */
    override fun isUrlConnectionInterceptionEnabled(): Boolean =
        isNetworkEnabled() && !isCurrentPlatformCpProvider()

    /**
     * This check depends on APM being enabled overall, not on the network setting.
     */
    override fun isKeywordSanitizationEnabled(): Boolean =
        apmConfig.isAPMEnabled && getKeywordSanitizationFeatureEnabled()

    override fun resetIBGSanitizationKeywords() {
        setIBGSanitizationKeywords(DEFAULT_IBG_SANITIZATION_KEYWORDS)
    }

    fun resetKeywordSanitizationConfigurations() {
        setKeywordSanitizationFeatureEnabled(true)
        resetIBGSanitizationKeywords()
    }

    override fun reset() {
        resetKeywordSanitizationConfigurations()
        setNetworkSpansFeatureEnabled(false)
        setCpNativeInterceptionFeatureEnabled(true)
    }
}
