/*
 * Assembles a UiTraceHandler for a session. It makes a fresh cache model tagged with the session
 * id, then passes that model and id to the sub-factories.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangsDetector
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import com.instabug.library.factory.Factory
import com.instabug.library.factory.ParameterizedFactory

internal class UiTraceHandlerFactory(
    private val webViewTraceHandlerFactory: ParameterizedFactory<WebViewTraceHandler, Long>?,
    private val powerManagementCallbackFactory: ParameterizedFactory<UiTracePowerManagementCallback, UiTraceCacheModel>,
    private val uiHangsHandlerFactory: Factory<UiHangsDetector>,
 ) : ParameterizedFactory<UiTraceHandler, Long> {
    override fun create(sessionId: Long) : UiTraceHandler {
        val cacheModel = UiTraceCacheModel().apply { setSessionId(sessionId) }
        // The power callback receives the same model instance that the handler holds, so its
        // updates land in this trace. The web view handler is null when no web view factory was
        // supplied.
        return UiTraceHandler(cacheModel, webViewTraceHandlerFactory?.create(cacheModel.getSessionId()), powerManagementCallbackFactory.create(cacheModel), uiHangsHandlerFactory.create())
    }
}
