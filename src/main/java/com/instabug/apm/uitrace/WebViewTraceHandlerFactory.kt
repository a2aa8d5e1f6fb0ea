/*
 * Creates a web view trace handler for a session only when the web view trace configuration is
 * present and enabled. Any handler it creates is also registered with the trace manager before
 * being returned.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import com.instabug.apm.webview.webview_trace.manager.TraceManager
import com.instabug.library.factory.ParameterizedFactory

internal class WebViewTraceHandlerFactory(
    private val webViewTraceListenerFactory: ParameterizedFactory<WebViewTraceHandler?, Long>,
    private val webViewConfigurationProvider: DependencyProvider<WebViewTraceConfigurations?>,
    private val webViewTraceManagerProvider: DependencyProvider<TraceManager?>
) : ParameterizedFactory<WebViewTraceHandler?, Long> {

    override fun create(sessionId: Long): WebViewTraceHandler? {
        val webViewTraceHandlerFactory: ParameterizedFactory<WebViewTraceHandler?, Long>? =
            if (webViewConfigurationProvider()?.enabled == true)
                webViewTraceListenerFactory
            else null

        return webViewTraceHandlerFactory?.create(sessionId).also { webViewTraceHandler ->
            if (webViewTraceHandlerFactory != null && webViewTraceHandler != null) {
                // Registration is skipped when the trace manager provider yields null, but the
                // handler is still returned.
                webViewTraceManagerProvider()?.addHandler(webViewTraceHandler)
            }
        }
    }

}
