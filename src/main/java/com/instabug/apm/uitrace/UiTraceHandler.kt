/*
 * Groups the parts of one UI trace: its cache model, an optional web view trace handler, a
 * power-management callback and a UI hangs detector.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangsDetector
import com.instabug.apm.util.powermanagement.PowerManagementCallback
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler

internal class UiTraceHandler(
    val cacheModel: UiTraceCacheModel,
    val webViewTraceHandler: WebViewTraceHandler?,
    val powerManagementCallback: PowerManagementCallback,
    val uiHangsHandler: UiHangsDetector
)
