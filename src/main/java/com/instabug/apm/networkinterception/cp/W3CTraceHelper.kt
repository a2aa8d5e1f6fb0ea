package com.instabug.apm.networkinterception.cp

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.networkinterception.APMNetworkLogWrapper

// Helper to apply W3C trace attributes to the wrapper
internal fun APMNetworkLogWrapper.applyW3CTraceAttributes(
    attributes: APMCPNetworkLog.W3CExternalTraceAttributes?,
    configsProvider: ApmConfigurationProvider
) {
    // Null attributes leave every wrapper field untouched, including the syncable ids.
    val w3cAttributes = attributes ?: return
    isW3CTraceIdCaptured = w3cAttributes.isCaptured
    generatedW3CPid = w3cAttributes.pid
    generatedW3CTimestampSeconds = w3cAttributes.timestampSeconds
    fullyGeneratedW3CTraceId = w3cAttributes.fullyGeneratedTrace

    // Always set the syncable fields, but only with value if feature is enabled
    syncableGeneratedW3CTraceId = if (w3cAttributes.fullyGeneratedTrace != null &&
        configsProvider.isAttachingGeneratedW3CExternalTraceIdEnabled()) {
        w3cAttributes.fullyGeneratedTrace
    } else {
        null
    }

    syncableCapturedW3CTraceId = if (w3cAttributes.fullyCapturedTrace != null &&
        configsProvider.isAttachingCapturedW3CExternalTraceIdEnabled()) {
        w3cAttributes.fullyCapturedTrace
    } else {
        null
    }
}
