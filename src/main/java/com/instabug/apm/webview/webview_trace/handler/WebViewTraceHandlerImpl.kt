/*
 * Saves WebView traces to the cache when the feature is enabled and keeps per-session total and
 * dropped counters in session metadata. A save finds the session of the UI trace, inserts the
 * model, adds one to the total, trims that session to the request limit, then trims all sessions
 * to the store limit. clearAll empties both the cache and the counters.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

internal class WebViewTraceHandlerImpl(
    private val webViewsCacheHandler: APMWebViewTraceCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurations: WebViewTraceConfigurationProvider,
    private val logger: Logger,
): WebViewTraceHandler {

    override fun save(model: WebViewCacheModel, uiTraceId: Long) {
        // When disabled nothing is stored or counted.
        if (!configurations.enabled) {
            return
        }

        // A missing session logs an error and skips the save; an insert returning -1 leaves the
        // counters untouched.
        webViewsCacheHandler.getSessionIdForUiTrace(uiTraceId)?.let { sessionId ->
            if (webViewsCacheHandler.insert(model, uiTraceId) != -1L) {
                // increasing the total corresponding web view traces count with 1.
                metaDataCacheHandler.addToWebViewTracesTotalCount(sessionId, 1)

                // Only traces removed by this per-session trim are added to the dropped count;
                // removals by trimAll below are not counted.
                val numberOfTracesToDrop =
                    webViewsCacheHandler.trim(
                        sessionId,
                        configurations.requestLimit,
                    )

                // trimming the web view traces over all sessions to the store limit.
                webViewsCacheHandler.trimAll(configurations.storeLimit)

                if (numberOfTracesToDrop > 0)
                {
                    metaDataCacheHandler.addToWebViewTracesDroppedCount(sessionId, numberOfTracesToDrop)
                    logger.d("Web Views spans dropped count: $numberOfTracesToDrop")
                }
            }
        } ?: logger.e("No sessions found, skipping saving WebView trace")
    }

    override fun clearAll() {
        // Counters are reset together with the cache so they do not describe deleted traces.
        webViewsCacheHandler.clearAll()
        metaDataCacheHandler.resetWebViewTracesCounts()
    }
}
