package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceEvent
import com.instabug.library.map.Mapper

/**
 * Holds one collector per traceId. The map is not synchronized, so callers are expected to
 * serialize access, as the listener and dispatcher executors do.
 */
internal class WebViewTraceRepositoryImpl(
    private val configurations: WebViewTraceConfigurations,
    private val handler: WebViewTraceHandler2,
    private val modelWrapperProvider: DependencyProvider,
    private val mapper: Mapper,

    private val traces: MutableMap<Long, WebViewTraceCollector>
) : TraceRepository {


    /**
     * A sticky event closes and reports the existing trace before the event itself is applied, so
     * it can start the next trace.
     */
    private fun endIfFinal(event: WebViewTraceEvent, traceId: Long) {
        if (event.isSticky()) {
            finishTraceEntry(traces, traceId)
        }
    }

    private fun saveIfRequested(event: WebViewTraceEvent, traceId: Long) {
        // A completed WebViewEvent creates a collector only if none exists. The provider may
        // return null, and the event is then ignored.
        if (event is WebViewEvent && event.isCompleted()) {
            ensureTrace(traces, traceId)
        }
    }

    private fun finishTraceEntry(
        traces: MutableMap<Long, WebViewTraceCollector>,
        traceId: Long
    ) {
        val model = traces[traceId]?.trace
        // Only complete traces are saved, and unless reportAll is set, only when known to be
        // full-screen. The entry is removed either way.
        if (model != null && model.isComplete() && shouldReport(model)) {
            val modelPair = buildModelPair(model)
            modelPair?.let { reportPair(it) }
        }
        traces.remove(traceId)
    }


    private fun shouldReport(model: WebViewTraceModel): Boolean {
        return configurations.reportAll || model.isFullScreen() == true
    }

    private fun buildModelPair(model: WebViewTraceModel): Pair<WebViewCacheModel, Long>? {
        val cacheModel = mapper.map(model) as WebViewCacheModel?
        return cacheModel?.let { it to model.uiTraceId }
    }

    private fun reportPair(modelPair: Pair<WebViewCacheModel, Long>) {
        handler.saveWebViewTrace(modelPair.first, modelPair.second)
    }

    private fun ensureTrace(
        traces: MutableMap<Long, WebViewTraceCollector>,
        traceId: Long
    ) {
        if (!traces.containsKey(traceId)) {
            val flowWrapper = modelWrapperProvider()
            flowWrapper?.let { traces[traceId] = it }
        }
    }

    private fun applyEvent(
        traces: MutableMap<Long, WebViewTraceCollector>,
        traceId: Long,
        event: WebViewTraceEvent
    ) {
        val processedEvent = traces[traceId]?.processEvent(event)
        processedEvent?.let { addEvent(traceId, it) }
    }

    override fun addEvent(traceId: Long, event: WebViewTraceEvent) {
        // A disabled configuration drops all collectors and every event.
        if (!clearIfDisabled()) {
            return
        }

        // only events with depth below 5 are processed
        if (event.depth >= 5) {
            return
        }

        // The order matters: finish the old trace, create a new collector, then apply the event to
        // it.
        endIfFinal(event, traceId)
        saveIfRequested(event, traceId)
        applyEvent(traces, traceId, event)
    }

    override fun endTraces(traceId: Long) {
        if (!clearIfDisabled()) return

        // complete traces with matching traceId
        traces.entries
            .filter { (_, eventFlow) -> eventFlow.trace?.uiTraceId == traceId }
            .map { it.key }
            .forEach { key -> finishTraceEntry(traces, key) }
    }

    override fun isCompleted(traceId: Long): Boolean {
        // An unknown traceId counts as completed, which stops the dispatcher from resolving sizes
        // for it.
        return traces[traceId]?.isSizeResolved() ?: true
    }

    override fun isRecording(traceId: Long): Boolean {
        // An unknown traceId is never recording.
        return traces[traceId]?.isVitalsEnabled() ?: false
    }

    private fun clearIfDisabled(): Boolean {
        val enabled = configurations.enabled
        if (!enabled) {
            traces.clear()
        }
        return enabled
    }

    internal companion object

}
