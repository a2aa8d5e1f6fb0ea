package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.di.Provider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceInitiationEvent
import com.instabug.library.map.Mapper

/**
 * Holds one model wrapper per web view trace id. The map is not synchronized, so callers are expected to
 * serialize access, as the listener and dispatcher executors do.
 */
internal class WebViewTraceRepositoryImpl(
    private val configurations: WebViewTraceConfigurationProvider,
    private val handler: WebViewTraceHandler,
    private val modelWrapperProvider: Provider<WebViewTraceModelWrapper?>,
    private val mapper: Mapper<WebViewTraceModel, WebViewCacheModel?>,

    private val traces: MutableMap<Long, WebViewTraceModelWrapper>
) : WebViewTraceRepository {


    /**
     * A terminating event closes and reports the existing trace before the event itself is applied, so
     * it can start the next trace.
     */
    private fun endIfFinal(event: WebViewEvent, traceId: Long) {
        if (event.shouldTerminateCurrentTrace()) {
            finishTraceEntry(traces, traceId)
        }
    }

    private fun startIfRequested(event: WebViewEvent, traceId: Long) {
        // An initiating event creates a model wrapper only if none exists. The provider may
        // return null, and the event is then ignored.
        if (event is WebViewTraceInitiationEvent && event.shouldInitiateNewTrace) {
            ensureTrace(traces, traceId)
        }
    }

    private fun finishTraceEntry(
        traces: MutableMap<Long, WebViewTraceModelWrapper>,
        traceId: Long
    ) {
        val model = traces[traceId]?.traceModel
        // Only valid traces are saved, and unless partial views are enabled, only when known to be
        // full-screen. The entry is removed either way.
        if (model != null && model.isValid() && shouldReport(model)) {
            val modelPair = buildModelPair(model)
            modelPair?.let { reportPair(it) }
        }
        traces.remove(traceId)
    }


    private fun shouldReport(model: WebViewTraceModel): Boolean {
        return configurations.partialViewEnabled || model.isFullScreen == true
    }

    private fun buildModelPair(model: WebViewTraceModel): Pair<WebViewCacheModel, Long>? {
        val cacheModel = mapper.map(model)
        return cacheModel?.let { it to model.uiTraceId }
    }

    private fun reportPair(modelPair: Pair<WebViewCacheModel, Long>) {
        handler.save(modelPair.first, modelPair.second)
    }

    private fun ensureTrace(
        traces: MutableMap<Long, WebViewTraceModelWrapper>,
        traceId: Long
    ) {
        if (!traces.containsKey(traceId)) {
            val flowWrapper = modelWrapperProvider()
            flowWrapper?.let { traces[traceId] = it }
        }
    }

    private fun applyEvent(
        traces: MutableMap<Long, WebViewTraceModelWrapper>,
        traceId: Long,
        event: WebViewEvent
    ) {
        val processedEvent = traces[traceId]?.handleEvent(event)
        processedEvent?.let { handleEvent(traceId, it) }
    }

    override fun handleEvent(webViewTraceId: Long, event: WebViewEvent) {
        // A disabled configuration drops all collectors and every event.
        if (!clearIfDisabled()) {
            return
        }

        // only events copied fewer than 5 times are processed
        if (event.copyCount >= 5) {
            return
        }

        // The order matters: finish the old trace, create a new collector, then apply the event to
        // it.
        endIfFinal(event, webViewTraceId)
        startIfRequested(event, webViewTraceId)
        applyEvent(traces, webViewTraceId, event)
    }

    override fun onUiTraceEnded(traceId: Long) {
        if (!clearIfDisabled()) return

        // complete traces with matching traceId
        traces.entries
            .filter { (_, eventFlow) -> eventFlow.traceModel?.uiTraceId == traceId }
            .map { it.key }
            .forEach { key -> finishTraceEntry(traces, key) }
    }

    override fun isWebViewSizeResolved(webViewTraceId: Long): Boolean {
        // An unknown id counts as resolved, which stops the listener from resolving sizes
        // for it.
        return traces[webViewTraceId]?.isSizeResolved() ?: true
    }

    override fun shouldCollectVitals(webViewTraceId: Long): Boolean {
        // An unknown id never collects vitals.
        return traces[webViewTraceId]?.shouldRegisterWebVitalsListener() ?: false
    }

    private fun clearIfDisabled(): Boolean {
        val enabled = configurations.enabled
        if (!enabled) {
            traces.clear()
        }
        return enabled
    }

}
