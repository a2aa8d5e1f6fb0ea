/*
 * Holds Compose span configuration in preference-backed properties, each created from a key and a
 * default, and combines them with the APM-wide flag into enabled checks. Request and store limits
 * are stored raw but pass through limitApplier on every read. The SDK flag lives only in memory,
 * starts true and is not touched by reset.
 */
package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMPreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class ComposeSpansConfigurationProviderImpl(
    private val apmConfig: APMConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: APMPreferencePropertyFactory,
    readOncePreferencePropertyFactory: APMPreferencePropertyFactory
) : ComposeSpansConfigurationProvider {
    private val featureEnabledPref =
        preferencePropertyFactory.create<Boolean>(
            "key_compose_trace_feature_enabled",
            false
        )

    /**
     * This is the only property built by readOncePreferencePropertyFactory. Its default is true,
     * so this gate stays open until a false value is stored.
     */
    private val composeCustomLayoutBEEnabledPref = readOncePreferencePropertyFactory.create<Boolean>(
        "key_compose_layout_be_enabled",
        true
    )

    private val composeScreenLoadingSegmentationBeEnabledPref =
        preferencePropertyFactory.create<Boolean>(
            "compose_screen_loading_segmentation_enabled",
            false
        )

    private val composeUiHangsBeEnabledPref =
        preferencePropertyFactory.create<Boolean>(
            "key_compose_ui_hangs_enabled",
            false
        )

    private val requestLimitPref =
        preferencePropertyFactory.create<Int>(
            "key_compose_trace_request_limit",
            200
        )

    private val storeLimitPref =
        preferencePropertyFactory.create<Int>(
            "key_compose_trace_store_limit",
            1000
        )

    private var _requestLimit by requestLimitPref
    private var _storeLimit by storeLimitPref

    private var _uiHangsBeEnabled by composeUiHangsBeEnabledPref

    override var featureEnabled by featureEnabledPref

    override var composeCustomLayoutBEEnabled by composeCustomLayoutBEEnabledPref

    override fun setSdkEnabled(sdkEnabled: Boolean) {
        this.sdkEnabled = sdkEnabled
    }

    private var sdkEnabled = true

    fun getSdkEnabled(): Boolean = sdkEnabled

    /**
     * Reads go through limitApplier.applyConstraints, so the value read back can differ from the
     * value set, while the setter stores the raw number.
     */
    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }


    /**
     * True only when all four flags hold. For example, featureEnabled true with APM disabled gives
     * false.
     */
    override fun getEnabled(): Boolean {
        return apmConfig.isAPMEnabled
                && featureEnabled && getSdkEnabled() && composeCustomLayoutBEEnabled
    }

    override var screenLoadingSegmentationBeEnabled by composeScreenLoadingSegmentationBeEnabledPref

    override fun setUiHangsBeEnabled(uiHangsBeEnabled: Boolean) {
        _uiHangsBeEnabled = uiHangsBeEnabled
    }

    /**
     * Also requires the backend segmentation flag, so this is false whenever getEnabled is false.
     */
    override fun getScreenLoadingSegmentationEnabled(): Boolean {
        return getEnabled() && screenLoadingSegmentationBeEnabled
    }

    /**
     * Clears all six preference properties; the in-memory sdkEnabled keeps its current value.
     */
    override fun reset() {
        featureEnabledPref.clear()
        composeCustomLayoutBEEnabledPref.clear()
        requestLimitPref.clear()
        storeLimitPref.clear()
        composeUiHangsBeEnabledPref.clear()
        composeScreenLoadingSegmentationBeEnabledPref.clear()
    }
}
