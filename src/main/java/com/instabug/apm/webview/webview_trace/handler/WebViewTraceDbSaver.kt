/*
 * Persists a finished WebView trace under the session that owns its trace id, then enforces
 * storage limits. A successful insert increments the session's trace count, drops spans beyond
 * maxSpans for that session, trims stored sessions to maxSessions and adds any dropped count to
 * the metadata. clearSpans wipes both stores.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.cache.handler.session.MetaDataCacheHandler
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

internal class WebViewTraceDbSaver(
    private val webViewsCacheHandler: TraceStore,
    private val metaDataCacheHandler: MetaDataCacheHandler,
    private val configurations: WebViewTraceConfigurations,
    private val logger: InternalLogger
) : WebViewTraceHandler2 {

    override fun saveWebViewTrace(model: WebViewCacheModel, traceId: Long) {
        // With the feature disabled, nothing is stored or counted.
        if (!configurations.enabled) return

        val sessionId = webViewsCacheHandler.getSessionId(traceId)

        // A trace id with no known session is not stored; a failed insert (row id -1) also skips
        // counting, dropping and trimming.
        if (sessionId != null) {
            // try to insert the trace
            val rowId = webViewsCacheHandler.insertTrace(model, traceId)

            // insert is successful
            if (rowId != -1L) {
                // update traces count
                metaDataCacheHandler.addWebViewTraces(sessionId, 1)

                // drop excess spans if limit is reached
                val droppedThreads = webViewsCacheHandler.dropExcessSpans(sessionId, configurations.maxSpans)

                // trim sessions
                webViewsCacheHandler.trimSessions(configurations.maxSessions)

                // update dropped spans count if any were dropped
                if (droppedThreads > 0) {
                    // The count is added only after trimming and only when positive, e.g. 3
                    // dropped spans adds 3.
                    metaDataCacheHandler.addToWebViewTracesDroppedCount(sessionId, droppedThreads)
                    logger.debug("Web Views spans dropped count: $droppedThreads")
                }
            }
        } else {
            logger.warn("No sessions found, skipping saving WebView trace")
        }
    }

    override fun clearSpans() {
        webViewsCacheHandler.clear()
        metaDataCacheHandler.clear()
    }
}
