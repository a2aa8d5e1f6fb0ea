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

    @Volatile
    private var delegate: WebViewClient? = delegate

    /**
     * Replaces the wrapped client, so a later setWebViewClient keeps this wrapper in place.
     */
    fun setDelegate(delegate: WebViewClient?) {
        this.delegate = delegate
    }

    fun loadUrl(webView: WebView, url: String?) {
        WebViewEventDispatcher.onLoadUrl(id, webView, url)
    }

    fun loadUrl(webView: WebView, url: String?, additionalHttpHeaders: Map<String, String>?) {
        WebViewEventDispatcher.onLoadUrl(id, webView, url, additionalHttpHeaders)
    }

    fun postUrl(webView: WebView, url: String?, postData: ByteArray?) {
        WebViewEventDispatcher.onPostUrl(id, webView, url, postData)
    }

    fun loadData(webView: WebView, data: String?, mimeType: String?, encoding: String?) {
        WebViewEventDispatcher.onLoadData(id, webView)
    }

    fun loadDataWithBaseURL(
        webView: WebView,
        baseUrl: String?,
        data: String?,
        mimeType: String?,
        encoding: String?
    ) {
        WebViewEventDispatcher.onLoadDataWithBaseUrl(id, webView)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val client = delegate
        return if (client != null) {
            client.shouldOverrideUrlLoading(view, url)
        } else {
            super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        WebViewEventDispatcher.shouldOverrideUrlLoadingStarted(id, view, request)
        val client = delegate
        val override = if (client != null) {
            client.shouldOverrideUrlLoading(view, request)
        } else {
            super.shouldOverrideUrlLoading(view, request)
        }
        WebViewEventDispatcher.shouldOverrideUrlLoadingEnded(id, view, request, override)
        return override
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        WebViewEventDispatcher.onPageStarted(id, view, url, favicon)
        val client = delegate
        if (client != null) {
            client.onPageStarted(view, url, favicon)
        } else {
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        WebViewEventDispatcher.onPageFinished(id, view, url)
        val client = delegate
        if (client != null) {
            client.onPageFinished(view, url)
        } else {
            super.onPageFinished(view, url)
        }
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        val client = delegate
        if (client != null) {
            client.onLoadResource(view, url)
        } else {
            super.onLoadResource(view, url)
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        val client = delegate
        if (client != null) {
            client.onPageCommitVisible(view, url)
        } else {
            super.onPageCommitVisible(view, url)
        }
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        val client = delegate
        return if (client != null) {
            client.shouldInterceptRequest(view, url)
        } else {
            super.shouldInterceptRequest(view, url)
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val client = delegate
        return if (client != null) {
            client.shouldInterceptRequest(view, request)
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
        val client = delegate
        if (client != null) {
            client.onTooManyRedirects(view, cancelMsg, continueMsg)
        } else {
            super.onTooManyRedirects(view, cancelMsg, continueMsg)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        val client = delegate
        if (client != null) {
            client.onReceivedError(view, errorCode, description, failingUrl)
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        WebViewEventDispatcher.onReceivedError(id, view, request, error)
        val client = delegate
        if (client != null) {
            client.onReceivedError(view, request, error)
        } else {
            super.onReceivedError(view, request, error)
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        WebViewEventDispatcher.onReceivedHttpError(id, view, request, errorResponse)
        val client = delegate
        if (client != null) {
            client.onReceivedHttpError(view, request, errorResponse)
        } else {
            super.onReceivedHttpError(view, request, errorResponse)
        }
    }

    override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
        val client = delegate
        if (client != null) {
            client.onFormResubmission(view, dontResend, resend)
        } else {
            super.onFormResubmission(view, dontResend, resend)
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        val client = delegate
        if (client != null) {
            client.doUpdateVisitedHistory(view, url, isReload)
        } else {
            super.doUpdateVisitedHistory(view, url, isReload)
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val client = delegate
        if (client != null) {
            client.onReceivedSslError(view, handler, error)
        } else {
            super.onReceivedSslError(view, handler, error)
        }
    }

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        val client = delegate
        if (client != null) {
            client.onReceivedClientCertRequest(view, request)
        } else {
            super.onReceivedClientCertRequest(view, request)
        }
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        val client = delegate
        if (client != null) {
            client.onReceivedHttpAuthRequest(view, handler, host, realm)
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }
    }

    override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
        val client = delegate
        return if (client != null) {
            client.shouldOverrideKeyEvent(view, event)
        } else {
            super.shouldOverrideKeyEvent(view, event)
        }
    }

    override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
        val client = delegate
        if (client != null) {
            client.onUnhandledKeyEvent(view, event)
        } else {
            super.onUnhandledKeyEvent(view, event)
        }
    }

    override fun onUnhandledInputEvent(view: WebView?, event: InputEvent?) {
        val client = delegate
        if (client != null) {
            client.onUnhandledInputEvent(view, event)
        } else {
            super.onUnhandledInputEvent(view, event)
        }
    }

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        val client = delegate
        if (client != null) {
            client.onScaleChanged(view, oldScale, newScale)
        } else {
            super.onScaleChanged(view, oldScale, newScale)
        }
    }

    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?
    ) {
        val client = delegate
        if (client != null) {
            client.onReceivedLoginRequest(view, realm, account, args)
        } else {
            super.onReceivedLoginRequest(view, realm, account, args)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        val client = delegate
        return if (client != null) {
            client.onRenderProcessGone(view, detail)
        } else {
            super.onRenderProcessGone(view, detail)
        }
    }

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?
    ) {
        val client = delegate
        if (client != null) {
            client.onSafeBrowsingHit(view, request, threatType, callback)
        } else {
            super.onSafeBrowsingHit(view, request, threatType, callback)
        }
    }

    private companion object {
        private val nextId = AtomicLong()
    }
}
