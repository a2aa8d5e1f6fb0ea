/*
 * Copies W3C trace attributes from a network log onto its wrapper, exposing the syncable copies of
 * the generated and captured ids only when the matching attach setting in the configuration
 * provider is on.
 */
package com.instabug.apm.networkinterception.cp

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.networkinterception.APMNetworkLogWrapper

/**
 * Populates W3C external trace attributes into the network log wrapper.
 */
internal fun APMNetworkLogWrapper.populateExternalTraceAttributes(
    attributes: APMCPNetworkLog.W3CExternalTraceAttributes?,
    configsProvider: APMConfigurationProvider
) {
    // A null attributes object leaves every wrapper field untouched.
    attributes ?: return
    isW3CTraceIdCaptured = attributes.isCaptured
    generatedW3CPid = attributes.pid
    generatedW3CTimestampSeconds = attributes.timestampSeconds
    fullyGeneratedW3CTraceId = attributes.fullyGeneratedTrace

    // The full generated id is stored regardless; only this syncable copy depends on the setting.
    syncableGeneratedW3CTraceId = attributes.fullyGeneratedTrace?.takeIf {
        configsProvider.isAttachingGeneratedW3CExternalTraceIdEnabled
    }
    syncableCapturedW3CTraceId = attributes.fullyCapturedTrace?.takeIf {
        configsProvider.isAttachingCapturedW3CExternalTraceIdEnabled
    }
}
