/*
 * Builds a WebViewTraceVitalListener for a given trace id. Every listener it creates shares the
 * same repository and executor.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class WebViewTraceVitalListenerFactory(
    private val repository: WebViewTraceRepository,
    private val executor: Executor
) : ParameterizedFactory<WebViewTraceVitalListener, Long> {
    override fun create(type: Long): WebViewTraceVitalListener {
        // The factory's Long parameter becomes the listener's webViewTraceId.
        return WebViewTraceVitalListener(type, repository, executor)
    }
}
