/*
 * Turns WebView load calls and WebViewClient callbacks for one UI trace into trace events and
 * hands each to the repository, keyed by the web view trace id. Both onLoadUrl overloads record a
 * sanitized URL, try to record the view size, and schedule attaching the JavaScript interface on
 * the main thread. Page, override and error callbacks also try to record the size, which is
 * dispatched at most while the repository reports it unresolved and the view has nonzero
 * dimensions. After page finished, a web vitals listener is registered only if the repository
 * allows vitals for that trace and the interface attach has returned true.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.graphics.Bitmap
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.RequiresApi
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.webview.vital.InstabugWebViewVitalJSInterface
import com.instabug.apm.webview.vital.InstabugWebVitalsEventListener
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadDataEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadDataWithUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewOverrideUrlEndEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewPostUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewSizeReadyEvent
import com.instabug.apm.webview.webview_trace.util.WebViewSizeEventResolver
import com.instabug.apm.webview.webview_trace.util.WebViewTraceUrlSanitizer
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

/**
 * Each instance is bound to a single uiTraceId, which it stamps on load and post events and passes
 * to the repository when the UI trace ends.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal class WebViewTraceEventListenerImpl(
    private val uiTraceId: Long,
    private val repository: WebViewTraceRepository,
    private val sizeEventResolver: WebViewSizeEventResolver,
    private val javaScriptInterface: InstabugWebViewVitalJSInterface,
    private val vitalsListenerFactory: ParameterizedFactory<InstabugWebVitalsEventListener, Long>,
    private val webViewExecutor: Executor,
    private val mainThreadExecutor: Executor,
    private val urlSanitizer: WebViewTraceUrlSanitizer,
) : WebViewTraceEventListener {

    // used to track whether the instabug javaScript interface is attached to the webView
    private var javaScriptInterfaceAttached = false

    override fun onLoadUrl(
        id: Long,
        webView: WebView,
        url: String?,
        timeCapture: EventTimeMetricCapture
    ) {
        // Delegates to the same path as the headers overload, so both record identical events.
        handleOnLoadUrl(id, webView, url, timeCapture)
    }

    /**
     * Attachment is posted to the main thread executor, so javaScriptInterfaceAttached can still
     * be false when this returns and when an early onPageFinished arrives.
     */
    private fun handleOnLoadUrl(id: Long, webView: WebView, url: String?, timeCapture: EventTimeMetricCapture) {
        dispatchToRepository(id, WebViewLoadUrlEvent(uiTraceId, urlSanitizer(url), timeCapture))
        handleSizeEvent(webView, id)
        attachJavaScriptInterface(webView)
    }

    private fun attachJavaScriptInterface(webView: WebView) {
        mainThreadExecutor.execute {
            // Stores the attach result; a false result keeps checkAndRegisterVitalsListener from
            // registering any listener.
            javaScriptInterfaceAttached = javaScriptInterface.attach(webView)
        }
    }

    private fun checkAndRegisterVitalsListener(webViewTraceId: Long, webView: WebView?) {
        // Three gates: a non-null view, the repository allowing vitals for this trace id, and a
        // successful attach; failing any one returns without creating a listener.
        if (webView == null || !shouldCollectVitals(webViewTraceId) || !javaScriptInterfaceAttached) return
        // Every call that passes the gates creates a fresh listener bound to this web view trace
        // id.
        val listener = vitalsListenerFactory.create(webViewTraceId)
        registerVitalsListener(webView, listener)
    }

    private fun registerVitalsListener(view: WebView, listener: InstabugWebVitalsEventListener) {
        mainThreadExecutor.execute {
            // Runs on the main thread executor, the same one used for attach.
            javaScriptInterface.listenToWebVitals(view, listener)
        }
    }

    private fun shouldCollectVitals(webViewTraceId: Long) =
        repository.shouldCollectVitals(webViewTraceId)

    override fun onLoadUrl(
        id: Long,
        webView: WebView,
        url: String?,
        headers: Map<String, String>?,
        timeCapture: EventTimeMetricCapture
    ) {
        // Headers are not recorded.
        handleOnLoadUrl(id, webView, url, timeCapture)
    }

    override fun onPostUrl(
        id: Long,
        webView: WebView,
        url: String?,
        postData: ByteArray?,
        timeCapture: EventTimeMetricCapture,
    ) {
        // Neither the URL nor postData is recorded, and unlike onLoadUrl there is no size check or
        // interface attach.
        dispatchToRepository(id, WebViewPostUrlEvent(uiTraceId, timeCapture))
    }

    override fun onLoadData(
        id: Long,
        webView: WebView,
        timeCapture: EventTimeMetricCapture,
    ) {
        dispatchToRepository(id, WebViewLoadDataEvent(uiTraceId, timeCapture))
    }

    override fun onLoadDataWithBaseUrl(
        id: Long,
        webView: WebView,
        timeCapture: EventTimeMetricCapture,
    ) {
        dispatchToRepository(id, WebViewLoadDataWithUrlEvent(uiTraceId, timeCapture))
    }

    override fun shouldOverrideUrlLoadingStarted(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        timeCapture: EventTimeMetricCapture,
    ) {
        // The size check runs before the event is dispatched, and only when the callback supplies
        // a view.
        view?.let { handleSizeEvent(it, id) }
        // Dispatches a plain WebViewEvent with the fixed code 4.
        dispatchToRepository(id, WebViewEvent(4, timeCapture))
    }

    override fun shouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean,
        timeCapture: EventTimeMetricCapture,
    ) {
        // A null request is treated as having no gesture.
        val hasGesture = request?.hasGesture() ?: false
        dispatchToRepository(
            id,
            WebViewOverrideUrlEndEvent(hasGesture, override, timeCapture)
        )
    }

    override fun onPageStarted(
        id: Long,
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
        timeCapture: EventTimeMetricCapture,
    ) {
        view?.let { handleSizeEvent(it, id) }
        // Dispatches a plain WebViewEvent with the fixed code 6.
        dispatchToRepository(id, WebViewEvent(6, timeCapture))
    }

    override fun onPageFinished(id: Long, view: WebView?, url: String?, timeCapture: EventTimeMetricCapture) {
        view?.let { handleSizeEvent(it, id) }
        dispatchToRepository(id, WebViewEvent(7, timeCapture))
        // Called after the page-finished event is dispatched, so the repository has already
        // handled it when shouldCollectVitals is asked.
        checkAndRegisterVitalsListener(id, view)
    }

    override fun onReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: EventTimeMetricCapture,
    ) {
        view?.let { handleSizeEvent(it, id) }
        // Dispatches a plain WebViewEvent with the fixed code 8; the request and error details are
        // not recorded.
        dispatchToRepository(id, WebViewEvent(8, timeCapture))
    }

    override fun onReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
        timeCapture: EventTimeMetricCapture,
    ) {
        view?.let { handleSizeEvent(it, id) }
        // Dispatches a plain WebViewEvent with the fixed code 9; the response is not recorded.
        dispatchToRepository(id, WebViewEvent(9, timeCapture))
    }

    override fun onUiTraceEnded() {
        // Posted to webViewExecutor rather than run on the calling thread.
        webViewExecutor.execute { repository.onUiTraceEnded(uiTraceId) }
    }

    /**
     * Skips work once the repository has a size for this id; a view that is 1080 wide but 0 high
     * is skipped and retried on the next callback. A null result from the resolver dispatches
     * nothing.
     */
    private fun handleSizeEvent(webView: WebView, id: Long) {
        try {
            if (repositoryWebViewSizeIsMissing(id) && webViewSizeIsReady(webView)) {
                resolveWebViewSize(webView)
                    ?.let(::mapToEvent)
                    ?.let { dispatchToRepository(id, it) }
            }
        } catch (e: Throwable) {
            // Any Throwable is reported as non-fatal and swallowed, so the callback still
            // dispatches its own event.
            IBGDiagnostics.reportNonFatal(e, "Error while resolving WebViewSize")
        }
    }

    private fun repositoryWebViewSizeIsMissing(id: Long) =
        !repository.isWebViewSizeResolved(id)

    private fun webViewSizeIsReady(webView: WebView) =
        webView.width != 0 && webView.height != 0

    private fun resolveWebViewSize(webView: WebView) =
        sizeEventResolver.isFullScreen(widthPx = webView.width, heightPx = webView.height)

    private fun mapToEvent(isFullScreen: Boolean) = WebViewSizeReadyEvent(isFullScreen)

    /**
     * All events go through here keyed by the web view trace id, not uiTraceId.
     */
    private fun dispatchToRepository(id: Long, event: WebViewEvent) =
        repository.handleEvent(id, event)
}
