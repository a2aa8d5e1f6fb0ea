/*
 * Backs each app flow setting with a preference property built by the factory from a key and a
 * default. The public properties delegate to those preferences. Request and store limits pass
 * through the limit applier on every read, while writes store the raw value. The enabled check
 * also requires APM to be on, and reset clears all six preferences.
 */
package com.instabug.apm.appflow.configuration

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMPreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class AppFlowConfigurationProviderImpl(
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: APMPreferencePropertyFactory
) : AppFlowConfigurationProvider {

    /**
     * These defaults match the ones the configuration handler uses when a key is missing from the
     * JSON.
     */
    private val featureEnabledPref = preferencePropertyFactory.create("key_app_flows_feature_enabled", false)
    private val attributesEnabledPref = preferencePropertyFactory.create("key_app_flow_attributes_enabled", true)
    private val requestLimitPref = preferencePropertyFactory.create("key_app_flows_request_limit", 200)
    private val storeLimitPref = preferencePropertyFactory.create("key_app_flows_store_limit", 1000)
    private val attributesStoreLimitPref = preferencePropertyFactory.create("key_app_flow_attributes_store_limit", 5)
    private val idlingTimeThresholdMsPref = preferencePropertyFactory.create("key_app_flows_idling_time_threshold_ms", 60000)

    /**
     * Delegated to the preference, so reads and writes go through the stored value rather than an
     * in-memory field.
     */
    override var featureEnabled by featureEnabledPref

    // App flows run only when APM itself and the feature are both enabled
    override val enabled: Boolean
        get() = apmConfigurationProvider.isAPMEnabled() && featureEnabled

    override var attributesEnabled by attributesEnabledPref

    private var _requestLimit by requestLimitPref
    /**
     * Reads pass the stored value through the limit applier, so the value read back may differ
     * from the one last set.
     */
    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    /**
     * Same pattern as requestLimit: the raw value is stored, and the constrained value is
     * returned.
     */
    private var _storeLimit by storeLimitPref
    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }

    override var attributesStoreLimit by attributesStoreLimitPref

    override var idlingTimeThresholdMs by idlingTimeThresholdMsPref

    /**
     * Clears the backing preferences directly instead of assigning values through the delegated
     * properties.
     */
    override fun reset() {
        featureEnabledPref.clear()
        attributesEnabledPref.clear()
        requestLimitPref.clear()
        storeLimitPref.clear()
        attributesStoreLimitPref.clear()
        idlingTimeThresholdMsPref.clear()
    }
}
