/*
 * Wraps a web view trace listener factory so that a listener is created only when web view tracing
 * is enabled. Each created listener is registered with the web view trace manager before it is
 * returned.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.di.Provider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.library.factory.ParameterizedFactory

internal class WebViewTraceListenerFactoryUiTraceDecorator(
    private val webViewTraceListenerParametrizedFactory: ParameterizedFactory<WebViewTraceEventListener?, Long>,
    private val webViewConfigurationProvider: Provider<WebViewTraceConfigurationProvider?>,
    private val webViewTraceManagerProvider: Provider<WebViewTraceManager?>
) : ParameterizedFactory<WebViewTraceEventListener?, Long> {

    override fun create(type: Long): WebViewTraceEventListener? {
        val enabledDelegateParametrizedFactory = when {
            // A missing configuration counts as disabled, since only an enabled value of true
            // selects the delegate.
            webViewConfigurationProvider.invoke()?.enabled != true -> null
            else -> webViewTraceListenerParametrizedFactory
        }

        val webViewTraceListener = enabledDelegateParametrizedFactory?.create(type)

        // If the manager provider returns null, the listener is still returned but is not
        // registered.
        webViewTraceListener?.let { listener ->
            webViewTraceManagerProvider.invoke()?.registerWebViewEventListener(
                listener
            )
        }

        return webViewTraceListener
    }
}
