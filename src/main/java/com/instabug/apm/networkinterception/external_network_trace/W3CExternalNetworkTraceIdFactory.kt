/*
 * Builds W3C trace id info for an outgoing request, returning null whenever the W3C external trace
 * feature is disabled. A captured id passed in is wrapped as captured, while a null id triggers
 * generation through the format provider, whose trace-parent string is also returned as a header
 * to send. Syncable copies of either id are kept only when the matching attach setting is enabled.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.library.factory.ParameterizedFactory

internal class W3CExternalNetworkTraceIdFactory(
    private val configProvider: APMConfigurationProvider,
    private val formatProvider: Provider<W3CFormatDetails>
) : ParameterizedFactory<W3CExternalNetworkTraceIdInfo, String> {

    override fun create(capturedTraceId: String?): W3CExternalNetworkTraceIdInfo? {

        if (!configProvider.isW3CNetworkExternalTraceIdEnabled) return null

        // Generation happens only when no captured id is given.
        val info = if (capturedTraceId != null) {
            // Captured trace id: no generated properties are set
            W3CExternalNetworkTraceIdInfo(
                isCaptured = true,
                syncableCapturedTraceId = capturedTraceId.takeIf {
                    configProvider.isAttachingCapturedW3CExternalTraceIdEnabled
                }
            )
        } else {
            generateTraceId()
        }

        return info
    }

    /**
     * The format provider is called once, so pid, timestamp and trace string come from the same
     * snapshot.
     */
    private fun generateTraceId(): W3CExternalNetworkTraceIdInfo {
        val generatedTraceFormatDetails = formatProvider()
        return generatedTraceFormatDetails.run {
            W3CExternalNetworkTraceIdInfo(
                isCaptured = false,
                pid = pid,
                timestampSeconds = timestampSeconds,
                fullyGeneratedId = traceFormat,
                syncableGeneratedTraceId = traceFormat.takeIf {
                    configProvider.isAttachingGeneratedW3CExternalTraceIdEnabled
                },
                syncableCapturedTraceId = null,
                headers = listOf(TRACE_PARENT_HEADER_KEY to traceFormat)
            )
        }
    }

    companion object {
        private const val TRACE_PARENT_HEADER_KEY = "traceparent"
    }
}
