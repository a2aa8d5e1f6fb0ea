/*
 * Builds vitals listeners that are each bound to one trace id and share the given repository and
 * executor; create accepts any Number id and converts it to Long, e.g. Int 7 becomes 7L.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class VitalsListenerFactory(
    private val repository: TraceRepository,
    private val executor: Executor
) : ParameterizedFactory<Any> {

    override fun create(traceId: Any): Any {
        return createListener((traceId as Number).toLong())
    }


    internal fun createListener(traceId: Long): WebViewVitalsListener {
        return WebViewVitalsListener(traceId, repository, executor)
    }
}
