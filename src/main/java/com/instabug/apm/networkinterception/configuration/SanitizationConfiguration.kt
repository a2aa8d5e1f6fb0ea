/*
 * Holds the sanitization and interception switches, with the mutable ones stored as
 * preference-backed properties that carry defaults. It derives the active states by combining
 * those switches with apmConfig and the isCurrentPlatformCpProvider flag. Most derived checks
 * first require apmConfig.isSanitizationSupported. reset puts every stored switch and the keyword
 * list back to its default.
 */
package com.instabug.apm.networkinterception.configuration

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.configuration.PreferencePropertyFactory
import com.instabug.apm.di.DependencyProvider

internal class SanitizationConfiguration internal constructor(
    private val apmConfig: ApmConfigurationProvider,
    preferencePropertyFactory: PreferencePropertyFactory,
    private val isCurrentPlatformCpProvider: DependencyProvider<Boolean>
) : NetworkInterceptionConfiguration {

    /**
     * Backed by a preference under this key, and the second argument is its default value.
     */
    private var keywordSanitizationFeatureEnabled by preferencePropertyFactory.createPreferenceProperty(
        "IS_KW_SANITIZATION_FEATURE_ENABLED",
        true
    )

    override var iBGSanitizationKeywords by preferencePropertyFactory.createPreferenceProperty(
        "SANITIZATION_KEYWORDS",
        DefaultSanitizationKeywords.defaultKeywords()
    )

    private var networkSpansFeatureEnabled by preferencePropertyFactory.createPreferenceProperty(
        "network_spans_enabled",
        false
    )

    private var cpNativeInterceptionFeatureEnabled by preferencePropertyFactory.createPreferenceProperty(
        "cp_native_interception_enabled",
        true
    )

    private val isFeatureSupported: Boolean get() = apmConfig.isSanitizationSupported

    /**
     * On non-Cp platforms only support matters, while on Cp platforms the given toggle must also
     * be true. For example, supported, Cp and toggle false gives false, but supported, non-Cp and
     * toggle false gives true.
     */
    private fun shouldSanitize(perStatementToggle: Boolean): Boolean {
        return isFeatureSupported && (!isCurrentPlatformCpProvider.invoke() || perStatementToggle)
    }

    override var isKeywordSanitizationFeatureEnabled: Boolean
        get() = keywordSanitizationFeatureEnabled
        set(value) {
            keywordSanitizationFeatureEnabled = value
        }

    override var isNetworkSpansFeatureEnabled: Boolean
        get() = networkSpansFeatureEnabled
        set(value) {
            networkSpansFeatureEnabled = value
        }

    override var isCpNativeInterceptionFeatureEnabled: Boolean
        get() = cpNativeInterceptionFeatureEnabled
        set(value) {
            cpNativeInterceptionFeatureEnabled = value
        }

    /**
     * On Cp platforms, spans are sanitized only when native interception and network spans are
     * both enabled.
     */
    override val isSpanSanitizationActive: Boolean
        get() = shouldSanitize(
            isCpNativeInterceptionFeatureEnabled && isNetworkSpansFeatureEnabled
        )

    /**
     * Unlike shouldSanitize, this check ignores the platform provider and needs only support plus
     * the native-interception switch.
     */
    override val isCpNativeSanitizationAllowed: Boolean
        get() = isFeatureSupported && isCpNativeInterceptionFeatureEnabled

    override val isCpSanitizationEnabled: Boolean
        get() = shouldSanitize(isCpNativeInterceptionFeatureEnabled)

    /**
     * Adds the remote isSanitizationEnabled switch on top of the platform-aware check.
     */
    override val isSanitizationActive: Boolean
        get() = isCpSanitizationEnabled && apmConfig.isSanitizationEnabled

    /**
     * True only when the feature is supported and the provider reports a non-Cp platform. No
     * per-statement toggle is consulted.
     */
    override val isSanitizationDisabledOnPlatform: Boolean
        get() = isFeatureSupported && !isCurrentPlatformCpProvider.invoke()

    override fun isKeywordSanitizationAllowed(): Boolean {
        return apmConfig.isKeywordSanitizationSupported && isKeywordSanitizationFeatureEnabled
    }

    override fun resetSanitizationKeywords() {
        iBGSanitizationKeywords = DefaultSanitizationKeywords.defaultKeywords()
    }

    fun restoreDefaults() {
        isKeywordSanitizationFeatureEnabled = true
        resetSanitizationKeywords()
    }

    /**
     * Beyond restoreDefaults, this also resets the spans and native-interception switches, which
     * restoreDefaults leaves as they are.
     */
    override fun reset() {
        restoreDefaults()
        isNetworkSpansFeatureEnabled = false
        isCpNativeInterceptionFeatureEnabled = true
    }
}
