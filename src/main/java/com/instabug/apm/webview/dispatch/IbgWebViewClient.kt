/*
 * Sits between a WebView and the app's own client. Load calls and page-load callbacks are reported
 * to WebViewEventDispatcher, tagged with a per-instance id so the dispatcher can group the events
 * of one WebView. Each callback then runs on whatever delegate is current. setDelegate can swap
 * that delegate at any time, and target reads it once per callback. The loadUrl, postUrl, loadData
 * and loadDataWithBaseURL methods only record the call and load nothing themselves.
 */
package com.instabug.apm.webview.dispatch

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.view.InputEvent
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps the app's [WebViewClient]: every callback is forwarded to the delegate (or to the default
 * [WebViewClient] behaviour when there is none), and the ones that describe a page load are also
 * reported to [WebViewEventDispatcher] under this client's id.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
internal class IbgWebViewClient(delegate: WebViewClient?) : WebViewClient() {

    /**
     * Ties together the events raised through this client (one client per WebView).
     */
    private val id: Long = nextId.incrementAndGet()

    /**
     * Volatile so that a delegate set on one thread is seen by WebView callbacks running on
     * another.
     */
    @Volatile
    private var delegate: WebViewClient? = delegate

    /**
     * Replaces the wrapped client, so a later setWebViewClient keeps this wrapper in place.
     */
    fun setDelegate(delegate: WebViewClient?) {
        this.delegate = delegate
    }

    /**
     * Where a callback goes: the wrapped client, or a plain [WebViewClient] (its default
     * behaviour, which keeps no state) when there is none.
     */
    private val target: WebViewClient
        get() = delegate ?: defaultClient

    /**
     * Records the call under this client's id only; the page is not loaded here.
     */
    fun loadUrl(webView: WebView, url: String?) {
        WebViewEventDispatcher.onLoadUrl(id, webView, url)
    }

    /**
     * The headers are passed to the dispatcher along with the URL.
     */
    fun loadUrl(webView: WebView, url: String?, additionalHttpHeaders: Map<String, String>?) {
        WebViewEventDispatcher.onLoadUrl(id, webView, url, additionalHttpHeaders)
    }

    fun postUrl(webView: WebView, url: String?, postData: ByteArray?) {
        WebViewEventDispatcher.onPostUrl(id, webView, url, postData)
    }

    /**
     * Only the fact of the load is recorded; the data, MIME type and encoding are not passed on.
     */
    fun loadData(webView: WebView, data: String?, mimeType: String?, encoding: String?) {
        WebViewEventDispatcher.onLoadData(id, webView)
    }

    /**
     * As with loadData, only the load is recorded; the base URL and content are dropped.
     */
    fun loadDataWithBaseURL(
        webView: WebView,
        baseUrl: String?,
        data: String?,
        mimeType: String?,
        encoding: String?
    ) {
        WebViewEventDispatcher.onLoadDataWithBaseUrl(id, webView)
    }

    /**
     * The string overload is only forwarded; loading decisions are reported through the request
     * overload below.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        target.shouldOverrideUrlLoading(view, url)

    /**
     * Reports around the delegate's decision: the start before it is asked, the end together with
     * its answer. The answer is returned unchanged, so the wrapper never alters whether the
     * WebView overrides the load.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        WebViewEventDispatcher.shouldOverrideUrlLoadingStarted(id, view, request)
        val override = target.shouldOverrideUrlLoading(view, request)
        WebViewEventDispatcher.shouldOverrideUrlLoadingEnded(id, view, request, override)
        return override
    }

    /**
     * Reported before the delegate runs, so the dispatcher sees the start even if the delegate
     * throws.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        WebViewEventDispatcher.onPageStarted(id, view, url, favicon)
        target.onPageStarted(view, url, favicon)
    }

    /**
     * The same order as onPageStarted: first the report, then the delegate.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        WebViewEventDispatcher.onPageFinished(id, view, url)
        target.onPageFinished(view, url)
    }

    /**
     * Resource loads, commits and interceptions pass straight to the target without being
     * reported.
     */
    override fun onLoadResource(view: WebView?, url: String?) = target.onLoadResource(view, url)

    override fun onPageCommitVisible(view: WebView?, url: String?) = target.onPageCommitVisible(view, url)

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? =
        target.shouldInterceptRequest(view, url)

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? = target.shouldInterceptRequest(view, request)

    override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) =
        target.onTooManyRedirects(view, cancelMsg, continueMsg)

    /**
     * The older code-based error callback is only forwarded; errors are reported through the
     * request-based overload.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) = target.onReceivedError(view, errorCode, description, failingUrl)

    /**
     * Resource errors are reported before the delegate handles them.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        WebViewEventDispatcher.onReceivedError(id, view, request, error)
        target.onReceivedError(view, request, error)
    }

    /**
     * HTTP error responses are reported in the same way, before the delegate's handling.
     */
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        WebViewEventDispatcher.onReceivedHttpError(id, view, request, errorResponse)
        target.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) =
        target.onFormResubmission(view, dontResend, resend)

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) =
        target.doUpdateVisitedHistory(view, url, isReload)

    /**
     * Security, authentication, input and rendering callbacks below are only forwarded, so the
     * delegate alone decides how they are handled.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) =
        target.onReceivedSslError(view, handler, error)

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) =
        target.onReceivedClientCertRequest(view, request)

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) = target.onReceivedHttpAuthRequest(view, handler, host, realm)

    override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean =
        target.shouldOverrideKeyEvent(view, event)

    override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) = target.onUnhandledKeyEvent(view, event)

    override fun onUnhandledInputEvent(view: WebView?, event: InputEvent?) =
        target.onUnhandledInputEvent(view, event)

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) =
        target.onScaleChanged(view, oldScale, newScale)

    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?
    ) = target.onReceivedLoginRequest(view, realm, account, args)

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean =
        target.onRenderProcessGone(view, detail)

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?
    ) = target.onSafeBrowsingHit(view, request, threatType, callback)

    /**
     * Shared by all instances. nextId starts at 0, so the first client gets id 1, the second id 2,
     * and so on. defaultClient is a single plain WebViewClient reused as the fallback target.
     */
    private companion object {
        private val nextId = AtomicLong()
        private val defaultClient = WebViewClient()
    }
}
