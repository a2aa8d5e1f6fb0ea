/*
 * Creates a UiTraceWrapper for a trace id by building a fresh UiTraceCacheModel with that id and
 * deriving each collaborator from it. The web view listener factory is optional, so the wrapper's
 * listener is null when that factory is absent or returns null.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangHandler
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.library.factory.Factory
import com.instabug.library.factory.ParameterizedFactory

internal class UiTraceWrapperFactory(
    private val webViewTraceListenerFactory: ParameterizedFactory<WebViewTraceEventListener?, Long>?,
    private val powerManagementCallbackFactory: ParameterizedFactory<UiTracePowerManagementCallback, UiTraceCacheModel>,
    private val uiHangsHandlerFactory: Factory<UiHangHandler>
): ParameterizedFactory<UiTraceWrapper, Long> {
    override fun create(type: Long): UiTraceWrapper {

        /*
         * the wrapper object creation requires multiple arguments
         * which is not possible
         * by the factories that support only one argument
         * */
        val cacheModel = UiTraceCacheModel().apply {
            id = type
        }
        // The cache model is built first because the power management callback is bound to this
        // same instance and the listener is created from its id.
        return UiTraceWrapper(
            cacheModel = cacheModel,
            webViewTraceListener = webViewTraceListenerFactory?.create(cacheModel.id),
            powerManagementCallback = powerManagementCallbackFactory.create(cacheModel),
            uiHangsHandler = uiHangsHandlerFactory.create()
        )
    }
}
