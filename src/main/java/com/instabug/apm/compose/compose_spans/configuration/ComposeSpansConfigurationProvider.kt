/*
 * Declares the Compose span configuration contract: persisted feature, backend and limit settings,
 * runtime SDK and UI-hang flags, two combined enabled checks, and a reset.
 */
package com.instabug.apm.compose.compose_spans.configuration

internal interface ComposeSpansConfigurationProvider {
    var featureEnabled: Boolean
    fun setSdkEnabled(sdkEnabled: Boolean)
    var composeCustomLayoutBEEnabled: Boolean
    var requestLimit: Int
    var storeLimit: Int
    var screenLoadingSegmentationBeEnabled: Boolean
    fun setUiHangsBeEnabled(uiHangsBeEnabled: Boolean)
    fun getScreenLoadingSegmentationEnabled(): Boolean
    fun getEnabled(): Boolean
    fun reset()
}
