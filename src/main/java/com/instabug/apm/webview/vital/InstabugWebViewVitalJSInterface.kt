/*
 * Carries Core Web Vitals readings from a page in a WebView to a native listener. attach registers
 * this object on the WebView under the name IBGVitals. listenToWebVitals then stores the listener
 * and runs a script in the page. That script loads the web-vitals library and calls back into
 * IBGVitals with CLS, FID and LCP values, or with an error message. The page script refers to the
 * global IBGVitals, so attach has to succeed for the callbacks to reach this object.
 */
package com.instabug.apm.webview.vital

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.MainThread
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.DeviceStateProvider

class InstabugWebViewVitalJSInterface : InstabugWebVitalsEventListener {
    /**
     * Null until listenToWebVitals runs, so readings that arrive before then are dropped. A later
     * call replaces it, so each instance feeds one listener.
     */
    private var listener: InstabugWebVitalsEventListener? = null

    @MainThread
    @SuppressLint("NewApi")
    fun attach(webView: WebView): Boolean {
        // Returns false, and registers nothing, when JavaScript is disabled or the OS is below
        // Android O. The caller can use this to skip listenToWebVitals.
        if (!webView.settings.javaScriptEnabled || DeviceStateProvider.getOSVersion() < Build.VERSION_CODES.O) return false
        webView.addJavascriptInterface(this, "IBGVitals")
        return true
    }

    @MainThread
    @SuppressLint("NewApi")
    fun listenToWebVitals(
        webView: WebView,
        listener: InstabugWebVitalsEventListener,
    ) {
        // Uses the same guard as attach but returns silently, so the previous listener stays in
        // place and no script is injected.
        if (!webView.settings.javaScriptEnabled || DeviceStateProvider.getOSVersion() < Build.VERSION_CODES.O) return
        this.listener = listener
        // The script runs in whatever page is currently loaded, and its return value is ignored
        // because no result callback is passed.
        webView.evaluateJavascript(vitalsScript, null)
    }

    /**
     * Only methods with this annotation can be called from page JavaScript. Each one forwards the
     * raw metric value without changing it.
     */
    @JavascriptInterface
    override fun onCls(value: Double) {
        listener?.onCls(value)
    }

    @JavascriptInterface
    override fun onFid(value: Double) {
        listener?.onFid(value)
    }

    @JavascriptInterface
    override fun onLCP(value: Double) {
        listener?.onLCP(value)
    }

    @JavascriptInterface
    fun onError(
        message: String,
    ) {
        // Page-side failures arrive as plain strings. Each one is wrapped in an Exception so it
        // can be reported as a non-fatal and logged under the APM tag.
        IBGDiagnostics.reportNonFatalAndLog(Exception(message), message, "IBG-APM")
    }

    companion object {
        /**
         * Appends a script element that fetches the library remotely. On load it checks
         * window.webVitals and each of onCLS, onFID and onLCP separately, so one missing function
         * does not block the others. Each present function gets a callback with reportAllChanges
         * set, which sends every updated value rather than only the final one. Missing pieces and
         * a failed download are each reported through IBGVitals.onError.
         */
        private val vitalsScript =
            """
            (function() {

              var script = document.createElement('script');
              // pinned to version 4.0.0 for stability 
              script.src = 'https://unpkg.com/web-vitals@4.0.0/dist/web-vitals.iife.js';

              script.onload = function() {
                // IMPORTANT: Check *again* after our script loads, in case it overwrote or failed.
                if (window.webVitals) { // Does the webVitals object exist?

                  // Check specifically for each function before calling it
                  if (typeof window.webVitals.onCLS === 'function') {
                    window.webVitals.onCLS(function(vital) { IBGVitals.onCls(vital.value); }, { reportAllChanges: true });
                  } else {
                    IBGVitals.onError('IBGVitals: webVitals.onCLS is not a function after script load.');
                  }

                  if (typeof window.webVitals.onFID === 'function') {
                    window.webVitals.onFID(function(vital) { IBGVitals.onFid(vital.value); }, { reportAllChanges: true });
                  } else {
                    IBGVitals.onError('IBGVitals: webVitals.onFID is not a function after script load.'); // Log the specific error
                  }

                  if (typeof window.webVitals.onLCP === 'function') {
                    window.webVitals.onLCP(function(vital) { IBGVitals.onLCP(vital.value); }, { reportAllChanges: true });
                  } else {
                    IBGVitals.onError('IBGVitals: webVitals.onLCP is not a function after script load.');
                  }

                } else {
                  IBGVitals.onError('IBGVitals: window.webVitals object not found after script load.');
                }
              };

              script.onerror = function() {
                 // Handle case where the script *itself* fails to load (network error, etc)
                 IBGVitals.onError('IBGVitals: Failed to load web-vitals script from unpkg.');
                 
              };

              document.head.appendChild(script);
            })();
            """.trimIndent()
    }
}
