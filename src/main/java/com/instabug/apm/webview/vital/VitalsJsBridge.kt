/*
 * Carries web-vitals measurements from a page's JavaScript to a VitalsListener. attachJsInterface
 * registers this object under the name IBGVitals. observeVitals stores the listener and injects a
 * script that calls onCls, onFid and onLCP on that name. Those methods forward each value to the
 * listener. Both steps need JavaScript enabled and API 26 or above. The interface is only visible
 * to pages loaded after registering, so attaching must come before the load that observeVitals
 * later scripts.
 */
package com.instabug.apm.webview.vital

import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.instabug.library.util.DeviceStateProvider

internal class VitalsJsBridge : VitalsListener {

    /**
     * Stays null until observeVitals passes its checks; any callback before that is dropped.
     */
    private var listener: VitalsListener? = null

    /**
     * Returns whether the interface was registered, so callers can tell when vitals cannot be
     * collected.
     */
    fun attachJsInterface(view: WebView): Boolean {
        if (view.settings.javaScriptEnabled && DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O) {
            view.addJavascriptInterface(this, "IBGVitals")
            return true
        }
        return false
    }

    fun observeVitals(webView: WebView, listener: VitalsListener) {
        if (webView.settings.javaScriptEnabled && DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O) {
            // A later call replaces this listener, so each bridge reports to one listener at a
            // time.
            this.listener = listener
            // Loads the web-vitals script and forwards CLS, FID and LCP values to the IBGVitals interface
            val vitalObserverScript = """(function() {
    var script = document.createElement('script');
    script.src = 'https://unpkg.com/web-vitals/dist/web-vitals.iife.js';
    script.onload = function() {
        webVitals.onCLS(
            function(vital) {
                IBGVitals.onCls(vital.value);
            }, {
                reportAllChanges: true
            });
        webVitals.onFID(function(vital) {
            IBGVitals.onFid(vital.value);
        }, {
            reportAllChanges: true
        });
        webVitals.onLCP(function(vital) {
            IBGVitals.onLCP(vital.value);
        }, {
            reportAllChanges: true
        });
    };
    document.head.appendChild(script);
})();"""

            // The result callback is null because values come back through the interface methods,
            // not the evaluation result.
            webView.evaluateJavascript(vitalObserverScript, null)
        }
    }

    /**
     * Methods called from JavaScript run on a WebView background thread, so the listener must not
     * assume the main thread.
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
}
