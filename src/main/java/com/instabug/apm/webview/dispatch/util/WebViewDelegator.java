package com.instabug.apm.webview.dispatch.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Performs the original WebView calls on behalf of the instrumented entry points in
 * IBGWebViewKtx, after the call has been recorded; arguments are passed through as received.
 */
final class WebViewDelegator {

    /**
     * Only static pass-through methods; the class cannot be instantiated.
     */
    private WebViewDelegator() {
    }

    static void setWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    /**
     * The header map is handed to WebView unchanged, so any headers the caller set reach the
     * request.
     */
    static void loadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * postData goes through as the request body of a POST load.
     */
    static void postUrl(WebView webView, String url, byte[] postData) {
        webView.postUrl(url, postData);
    }

    static void loadData(WebView webView, String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    static void loadDataWithBaseURL(
            WebView webView,
            String baseUrl,
            String data,
            String mimeType,
            String encoding,
            String historyUrl
    ) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
