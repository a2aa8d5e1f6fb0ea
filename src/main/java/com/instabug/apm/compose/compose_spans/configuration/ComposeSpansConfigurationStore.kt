/*
 * Keeps compose span settings in preference-backed properties and derives from them whether
 * compose spans are active and which limits apply. Each setting is a property object from one of
 * the two factories, read and written through a delegated private var, while reset clears the
 * property objects themselves. The initialized flag is a plain in-memory field that starts true
 * and that reset does not touch.
 */
package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.configuration.PreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

/**
 * Store for managing compose spans configurations.
 */
internal class ComposeSpansConfigurationStore(
    private val apmConfig: ApmConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PreferencePropertyFactory,
    readOncePreferencePropertyFactory: PreferencePropertyFactory
) : ComposeConfigurationProvider {
    private val featureEnabled = preferencePropertyFactory.create("key_compose_trace_feature_enabled", false)
    /**
     * Only this flag comes from the second factory; every other setting uses the first.
     */
    private val composeCustomLayoutBeEnabled = readOncePreferencePropertyFactory.create( "key_compose_layout_be_enabled", true)
    private val screenLoadingSegmentationEnabled = preferencePropertyFactory.create("compose_screen_loading_segmentation_enabled", false)
    private val uiHangsEnabled = preferencePropertyFactory.create("key_compose_ui_hangs_enabled",false)
    private val requestLimit = preferencePropertyFactory.create( "key_compose_trace_request_limit",200)
    private val storeLimit = preferencePropertyFactory.create( "key_compose_trace_store_limit",1000)
    /**
     * Not backed by a preference, yet it is one of the four conditions getEnabled requires.
     */
    private var initialized = true

    private var _requestLimit: Int by requestLimit
    private var _storeLimit: Int by storeLimit
    private var _featureEnabled: Boolean by featureEnabled
    private var _composeCustomLayoutBeEnabled: Boolean by composeCustomLayoutBeEnabled
    private var _screenLoadingSegmentationEnabled: Boolean by screenLoadingSegmentationEnabled
    private var _uiHangsEnabled: Boolean by uiHangsEnabled

    private fun getRequestLimit(): Int = _requestLimit
    private fun setRequestLimit(value: Int) {
        _requestLimit = value
    }

    private fun getStoreLimit(): Int = _storeLimit
    private fun setStoreLimit(value: Int) {
        _storeLimit = value
    }

    override fun getFeatureEnabled(): Boolean = _featureEnabled

    override fun setFeatureEnabled(value: Boolean) {
        _featureEnabled = value
    }

    override fun getComposeCustomLayoutBeEnabled(): Boolean = _composeCustomLayoutBeEnabled

    override fun setComposeCustomLayoutBeEnabled(value: Boolean) {
        _composeCustomLayoutBeEnabled = value
    }

    override fun getScreenLoadingSegmentationEnabled(): Boolean = _screenLoadingSegmentationEnabled

    override fun setScreenLoadingSegmentationEnabled(value: Boolean) {
        _screenLoadingSegmentationEnabled = value
    }

    override fun setUiHangsEnabled(value: Boolean) {
        _uiHangsEnabled = value
    }

    fun getInitialized(): Boolean = initialized

    override fun setInitialized(value: Boolean) {
        initialized = value
    }

    /**
     * updateRequestLimit stores the raw value, and this getter passes it through limitApplier, so
     * callers always see the constrained value rather than the stored one.
     */
    override fun getAppliedRequestLimit(): Int = limitApplier.applyConstraints(getRequestLimit())

    override fun updateRequestLimit(value: Int) {
        setRequestLimit(value)
    }

    override fun getAppliedStoreLimit(): Int = limitApplier.applyConstraints(getStoreLimit())

    override fun updateStoreLimit(value: Int) {
        setStoreLimit(value)
    }

    /**
     * All four conditions must hold: with APM on, the feature on and initialized true but the
     * custom layout flag false, the result is false.
     */
    override fun getEnabled(): Boolean {
        return apmConfig.isApmEnabled() && getFeatureEnabled() && getInitialized() && getComposeCustomLayoutBeEnabled()
    }

    /**
     * Adds the screen loading flag to getEnabled, so it is true only when all five conditions
     * hold.
     */
    override fun isComposeSpansFullyEnabled(): Boolean {
        return getEnabled() && getScreenLoadingSegmentationEnabled()
    }

    /**
     * Clears the six preference properties but leaves initialized as it is, so a store set to
     * uninitialized stays disabled after reset.
     */
    override fun reset() {
        featureEnabled.clear()
        composeCustomLayoutBeEnabled.clear()
        requestLimit.clear()
        storeLimit.clear()
        uiHangsEnabled.clear()
        screenLoadingSegmentationEnabled.clear()
    }
}
