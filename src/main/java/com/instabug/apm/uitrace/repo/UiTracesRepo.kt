/*
 * Contract for keeping UI traces keyed by a runtime trace id: creating or fetching them, starting
 * and ending them, attaching a session id, and clearing the traces or just their UI hangs.
 */
package com.instabug.apm.uitrace.repo

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams

internal interface UiTracesRepo {

    fun create(runtimeTraceId: String, traceId: Long): UiTraceWrapper?

    fun start(runtimeTraceId: String, initModel: UiTraceInitParams)

    fun getOrCreateInitialUiTrace(runtimeTraceId: String, traceId: Long): UiTraceWrapper?

    fun setSessionIdAndSaveIfPossible(sessionId: String)

    fun end(runtimeTraceId: String, params: UiTraceEndParams): UiTraceCacheModel?

    fun endAll(params: UiTraceEndParams)

    fun clearAll()

    fun clearUiHangs()
}
