/*
 * Turns WebView client callbacks into trace events stored in the repository, under the traceId
 * each callback receives. A page start records a sanitized URL event, tries to record a size event
 * and schedules the JS bridge attachment on the main thread. Most resource, favicon and load
 * callbacks also try size resolution before recording their own event. On page load, a vitals
 * listener from the factory is registered on the main thread, but only if the trace is still
 * recording and the bridge attached. Session end hands the ending of traces to webViewExecutor.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.webview.vital.VitalsJsBridge
import com.instabug.apm.webview.vital.VitalsListener
import com.instabug.apm.webview.webview_trace.model.event.EnabledEvent
import com.instabug.apm.webview.webview_trace.model.event.FlaggedEvent
import com.instabug.apm.webview.webview_trace.model.event.LoadDataTimedEvent
import com.instabug.apm.webview.webview_trace.model.event.LoadDataWithUrlTimedEvent
import com.instabug.apm.webview.webview_trace.model.event.PostUrlTimedEvent
import com.instabug.apm.webview.webview_trace.model.event.UrlTimedEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceEvent
import com.instabug.apm.webview.webview_trace.util.StringConverter
import com.instabug.apm.webview.webview_trace.util.WebViewSizeCategoryResolver
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

/**
 * The constructor traceId is stamped into the event objects and used by onSessionEnd, while the
 * traceId passed to each callback picks the repository entry that receives the event; the two need
 * not match.
 */
internal class WebViewEventDispatcher(
    private val traceId: Long,
    private val repository: TraceRepository,
    private val sizeEventResolver: WebViewSizeCategoryResolver,
    private val javaScriptInterface: VitalsJsBridge,
    private val vitalsListenerFactory: ParameterizedFactory<Any>,
    private val webViewExecutor: Executor,
    private val mainThreadExecutor: Executor,
    private val urlSanitizer: StringConverter
) : WebViewTraceHandler {

    /**
     * Written only by the main-thread task in scheduleVitalsCheck and read in
     * attachVitalsListenerIfReady; it stays false until that task has run and attachJsInterface
     * returned true, and each later page start overwrites it with the newest result.
     */
    private var vitalsAttached: Boolean = false

    private fun recordPageEvent(
        traceId: Long,
        view: WebView,
        url: String?,
        timeCapture: EventTimeMetricCapture
    ) {
        recordEvent(
            traceId,
            UrlTimedEvent(
                traceId = this.traceId,
                url = urlSanitizer(url),
                timeCapture = timeCapture
            )
        )
        resolveWebViewSize(view, traceId)
        scheduleVitalsCheck(view)
    }

    private fun scheduleVitalsCheck(view: WebView) {
        mainThreadExecutor.execute {
            vitalsAttached = javaScriptInterface.attachJsInterface(view)
        }
    }

    private fun attachVitalsListenerIfReady(traceId: Long, view: WebView?) {
        // A null view, a trace that is no longer recording or a bridge not yet attached each skips
        // registration; only a later onPageLoaded can try again.
        if (view == null || !isRecording(traceId) || !vitalsAttached) return
        // The factory is typed to return Any, so a result that is not a VitalsListener makes this
        // cast throw.
        val listener = vitalsListenerFactory.create(traceId) as VitalsListener
        attachVitalsListener(view, listener)
    }

    private fun attachVitalsListener(view: WebView, listener: VitalsListener) {
        mainThreadExecutor.execute {
            javaScriptInterface.observeVitals(view, listener)
        }
    }

    private fun isRecording(traceId: Long): Boolean = repository.isRecording(traceId)

    private fun resolveWebViewSize(view: WebView, traceId: Long) {
        // Failures in the repository checks or in the resolver are reported as non-fatal
        // diagnostics and swallowed, so a size error never stops the caller from recording its own
        // event afterwards.
        runCatching {
            // Example: a view laid out as 0×800, or a trace already completed, records nothing;
            // the resolver may also return null, which records nothing either.
            if (isIncomplete(traceId) && hasNonZeroSize(view)) {
                resolveSizeState(view)?.let { sizeState ->
                    recordEvent(
                        traceId,
                        createSizeEvent(sizeState)
                    )
                }
            }
        }.exceptionOrNull()?.let { error ->
            IBGDiagnostics.reportNonFatal(error, "Error while resolving WebViewSize")
        }
    }

    private fun isIncomplete(traceId: Long): Boolean {
        return !repository.isCompleted(traceId)
    }


    private fun hasNonZeroSize(view: WebView): Boolean {
        return view.width != 0 && view.height != 0
    }

    private fun resolveSizeState(view: WebView): Boolean? {
        return sizeEventResolver.resolveSizeCategory(view.width, view.height)
    }

    private fun createSizeEvent(enabled: Boolean): EnabledEvent {
        return EnabledEvent(enabled)
    }

    private fun recordEvent(traceId: Long, event: WebViewTraceEvent) {
        repository.addEvent(traceId, event)
    }

    override fun onPageStarted(
        traceId: Long,
        webView: WebView,
        url: String?,
        timeCapture: EventTimeMetricCapture
    ) = recordPageEvent(traceId, webView, url, timeCapture)

    /**
     * Headers are ignored, so this is handled exactly like onPageStarted.
     */
    override fun onPageStartedWithHeaders(
        traceId: Long,
        webView: WebView,
        url: String?,
        headers: Map<String, String>?,
        timeCapture: EventTimeMetricCapture
    ) = recordPageEvent(traceId, webView, url, timeCapture)

    override fun onResourceData(
        traceId: Long,
        webView: WebView,
        url: String?,
        data: ByteArray?,
        timeCapture: EventTimeMetricCapture
    ) {
        // Only the timestamp is kept; url and data are not recorded.
        recordEvent(traceId, PostUrlTimedEvent(traceId = this.traceId, timeCapture = timeCapture))
    }

    override fun onPageRendered(
        traceId: Long,
        webView: WebView,
        timeCapture: EventTimeMetricCapture
    ) {
        recordEvent(traceId, LoadDataTimedEvent(traceId = this.traceId, timeCapture = timeCapture))
    }

    override fun onPageClosed(
        traceId: Long,
        webView: WebView,
        timeCapture: EventTimeMetricCapture
    ) {
        recordEvent(traceId, LoadDataWithUrlTimedEvent(traceId = this.traceId, timeCapture = timeCapture))
    }

    override fun onResourceRequest(
        traceId: Long,
        view: WebView?,
        request: WebResourceRequest?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, traceId)
        }
        // Size resolution runs first, so any size event lands ahead of this event in the trace.
        recordEvent(traceId, WebViewTraceEvent(type = 4, timeCapture = timeCapture))
    }

    override fun onNavigationRequest(
        traceId: Long,
        view: WebView?,
        request: WebResourceRequest?,
        isTerminal: Boolean,
        timeCapture: EventTimeMetricCapture
    ) {
        // A null request counts as no gesture, so the event is recorded as not sticky.
        val hasGesture = request?.hasGesture() ?: false
        recordEvent(
            traceId, FlaggedEvent(
                isSticky = hasGesture,
                isCompleted = isTerminal,
                timeCapture = timeCapture
            )
        )
    }

    override fun onFaviconReceived(
        traceId: Long,
        view: WebView?,
        url: String?,
        icon: Bitmap?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, traceId)
        }
        recordEvent(traceId, WebViewTraceEvent(type = 6, timeCapture = timeCapture))
    }

    override fun onPageLoaded(
        traceId: Long,
        view: WebView?,
        url: String?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, traceId)
        }
        recordEvent(traceId, WebViewTraceEvent(type = 7, timeCapture = timeCapture))
        // Registration comes after the load event is recorded and depends on an attach scheduled
        // by an earlier page start; each load that passes the checks registers a fresh listener.
        attachVitalsListenerIfReady(traceId, view)
    }

    override fun onResourceError(
        traceId: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, traceId)
        }
        recordEvent(traceId, WebViewTraceEvent(type = 8, timeCapture = timeCapture))
    }

    override fun onResourceResponse(
        traceId: Long,
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, traceId)
        }
        recordEvent(traceId, WebViewTraceEvent(type = 9, timeCapture = timeCapture))
    }

    override fun onSessionEnd() {
        // Ending traces runs on webViewExecutor rather than on the calling thread, and uses the
        // constructor traceId, not the id of any callback.
        webViewExecutor.execute {
            repository.endTraces(traceId)
        }
    }

}
