/*
 * Decides what W3C trace data goes with a network request. It returns nothing when the feature is
 * off, a captured record when a trace id is passed in, and a freshly generated traceparent
 * otherwise.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.library.factory.ParameterizedFactory

internal class W3CExternalTraceInfoFactory(
    private val configProvider: ApmConfigurationProvider,
    private val formatProvider: DependencyProvider<W3CTraceContext>,
) : ParameterizedFactory<String?, W3CExternalNetworkTraceIdInfo?> {

    private fun generateInfo(): W3CExternalNetworkTraceIdInfo {
        // Read once per call, so the pid, timestamp and traceparent in the result all come from
        // one generated context.
        val traceId = formatProvider.invoke()
        return W3CExternalNetworkTraceIdInfo(
            isCaptured = false,
            pid = traceId.pid,
            timestampSeconds = traceId.timestampSeconds,
            fullyGeneratedId = traceId.traceparent,
            syncableGeneratedTraceId = when (configProvider.isAttachingGeneratedW3CExternalTraceIdEnabled) {
                // The syncable copy is set only when attaching generated ids is enabled, while
                // fullyGeneratedId and the traceparent header are always set.
                true -> traceId.traceparent
                false -> null
            },
            headers = listOf(
                "traceparent" to traceId.traceparent
            ),
        )
    }

    override fun create(traceId: String?): W3CExternalNetworkTraceIdInfo? {
        if (!configProvider.isW3CNetworkExternalTraceIdEnabled) {
            return null
        }

        // A non-null traceId counts as captured. Only isCaptured is set, plus the id itself when
        // attaching captured ids is enabled, and every other field stays null.
        return if (traceId != null) W3CExternalNetworkTraceIdInfo(
            isCaptured = true,
            syncableCapturedTraceId = traceId.takeIf { configProvider.isAttachingCapturedW3CExternalTraceIdEnabled },
        ) else {
            generateInfo()
        }
    }
}
