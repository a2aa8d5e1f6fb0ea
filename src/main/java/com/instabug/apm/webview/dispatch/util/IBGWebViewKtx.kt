/*
 * Wraps the WebView calls that set a client or load content, each marked with
 * TransformationMethod. On API 26 and above, each call makes sure an IbgWebViewClient wraps the
 * app's client and tells it about the load, then hands the real call to WebViewDelegator. Below
 * that level, calls pass straight through to WebViewDelegator. The wrapper lives as the WebView's
 * own client, so later calls find it and reuse it.
 */
@file:TransformationClass

package com.instabug.apm.webview.dispatch.util

import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import com.instabug.apm.webview.dispatch.IbgWebViewClient
import com.instabug.library.transform.TransformationClass
import com.instabug.library.transform.TransformationMethod

@TransformationMethod
fun WebView.ibgSetWebViewClient(client: WebViewClient?) {
    if (isSupportedSdk()) {
        // Reading the current client needs API 26, which is why this path sits behind the SDK
        // check.
        this.webViewClient.let { originalClient ->
            if (originalClient is IbgWebViewClient) {
                // An existing wrapper only swaps its delegate, so repeated calls never nest one
                // wrapper inside another.
                originalClient.setDelegate(client)
            } else {
                val ibgWebViewClient = IbgWebViewClient(client)
                WebViewDelegator.setWebViewClient(this, ibgWebViewClient)
            }
        }
    } else {
        WebViewDelegator.setWebViewClient(this, client)
    }
}

@TransformationMethod
fun WebView.ibgLoadUrl(url: String?) {
    if (isSupportedSdk()) {
        // The wrapper is notified first; the delegated load below runs on every SDK level, after
        // that notification.
        val ibgWebViewClient = this.ensureIbgWebViewClient()
        ibgWebViewClient.loadUrl(this, url)
    }
    WebViewDelegator.loadUrl(this, url)
}

@TransformationMethod
fun WebView.ibgLoadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
    if (isSupportedSdk()) {
        val ibgWebViewClient = this.ensureIbgWebViewClient()
        ibgWebViewClient.loadUrl(this, url, additionalHttpHeaders)
    }
    WebViewDelegator.loadUrl(this, url, additionalHttpHeaders)
}

@TransformationMethod
fun WebView.ibgPostUrl(url: String?, postData: ByteArray?) {
    if (isSupportedSdk()) {
        val ibgWebViewClient = this.ensureIbgWebViewClient()
        ibgWebViewClient.postUrl(this, url, postData)
    }
    WebViewDelegator.postUrl(this, url, postData)
}

@TransformationMethod
fun WebView.ibgLoadData(data: String?, mimeType: String?, encoding: String?) {
    if (isSupportedSdk()) {
        val ibgWebViewClient = this.ensureIbgWebViewClient()
        ibgWebViewClient.loadData(this, data, mimeType, encoding)
    }
    WebViewDelegator.loadData(this, data, mimeType, encoding)
}

@TransformationMethod
fun WebView.ibgLoadDataWithBaseURL(
    baseUrl: String?,
    data: String?,
    mimeType: String?,
    encoding: String?,
    historyUrl: String?
) {
    if (isSupportedSdk()) {
        val ibgWebViewClient = this.ensureIbgWebViewClient()
        // The client gets every argument except historyUrl, which only the delegated call
        // receives.
        ibgWebViewClient.loadDataWithBaseURL(this, baseUrl, data, mimeType, encoding)
    }
    WebViewDelegator.loadDataWithBaseURL(this, baseUrl, data, mimeType, encoding, historyUrl)
}

private fun isSupportedSdk() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * Returns the installed wrapper, or wraps the current client (which may be null) and installs the
 * wrapper so the next call reuses it.
 */
private fun WebView.ensureIbgWebViewClient() = webViewClient.let { originalClient ->
    if (originalClient is IbgWebViewClient) {
        originalClient
    } else {
        IbgWebViewClient(originalClient).also {
            this.webViewClient = it
        }
    }
}
