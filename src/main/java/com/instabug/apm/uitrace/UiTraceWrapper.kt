package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangHandler
import com.instabug.apm.util.powermanagement.PowerManagementCallback
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener

/**
 * A wrapper is needed to avoid create a parametrized factory
 * with more than one argument.
 *
 */
internal class UiTraceWrapper(
    val cacheModel: UiTraceCacheModel,
    val webViewTraceListener: WebViewTraceEventListener?,
    val powerManagementCallback: PowerManagementCallback,
    val uiHangsHandler: UiHangHandler
)
