/*
 * Holds live UI trace handlers in memory, keyed by a runtime trace id, and mirrors their changes
 * to an optional tree handler. A handler is created on demand through the factory, initialized
 * through the state listener, and then ended. Ending notifies the listener, ends the cache model
 * in the tree handler, and drops the map entry. Session, end and end-all failures are logged and
 * reported as non-fatal rather than thrown.
 */
package com.instabug.apm.uitrace.repo

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.uitrace.UiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceStateListener
import com.instabug.apm.uitrace.handler.UiTraceTreeHandler
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class UiTraceRepository(
    private val handlerProvider: DependencyProvider<UiTraceTreeHandler?>,
    private val uiTraceWrapperFactoryProvider: DependencyProvider<ParameterizedFactory<UiTraceHandler?, Long>?>,
    private val logger: InternalLogger,
    private val uiTraceWrapperHandler: UiTraceStateListener
) : UiTraceRepo {

    /**
     * Created on first access, with its capacity set by MAX_TRACES.
     */
    private val uiTracesMap: LimitedLinkedHashmap<String, UiTraceHandler> by lazy {
        LimitedLinkedHashmap(MAX_TRACES)
    }

    override fun createAndStoreTrace(runtimeTraceId: String, timeMicros: Long): UiTraceHandler? {
        // A blank id never reaches the factory, so nothing is stored and null is returned; a null
        // factory or null create result also gives null.
        val uiTraceWrapperFactory =
            if (runtimeTraceId.isNotBlank()) {
                uiTraceWrapperFactoryProvider.invoke()
            } else {
                null
            }

        return uiTraceWrapperFactory?.create(timeMicros)?.also {
            uiTracesMap[runtimeTraceId] = it
        }
    }

    /**
     * Only a missing id creates a handler, so repeating an id keeps the first handler and its
     * start time.
     */
    override fun getOrCreateTrace(runtimeTraceId: String, timeMicros: Long): UiTraceHandler? =
        uiTracesMap[runtimeTraceId] ?: createAndStoreTrace(runtimeTraceId, timeMicros)

    override fun initializeTrace(runtimeTraceId: String, initModel: UiTraceInitParams) {
        // The listener is told first, then the trace's cache model goes to the tree handler; with
        // no handler provided, that update is skipped.
        getOrCreateTrace(runtimeTraceId, initModel.traceId)?.let { uiTrace ->
            uiTraceWrapperHandler.onTraceInitialized(uiTrace, initModel)
            handlerProvider.invoke()?.updateTrace(uiTrace.cacheModel)
        }
    }

    override fun setSessionId(sessionId: String) {
        // Exceptions are reported, not thrown; traces updated before a failure keep the new
        // session.
        try {
            // Only traces that have no session yet get the given one
            uiTracesMap.values
                .asSequence()
                .map { it.cacheModel }
                .filter { it.sessionId == null }
                .forEach {
                    it.sessionId = sessionId
                    handlerProvider.invoke()?.updateTrace(it)
                }
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    /**
     * Returns the ended cache model, or null when the id is unknown or ending throws.
     */
    override fun endTrace(runtimeTraceId: String, params: UiTraceEndParams): UiTraceCacheModel? {
        val trace = uiTracesMap[runtimeTraceId]

        if (trace == null) {
            logger.logWarning("uiTraceModel is null, can't update")
            return null
        }

        return try {
            applyEndParams(trace, params)
            // Removal runs only after applyEndParams succeeds, so a failed end leaves the trace in
            // the map.
            uiTracesMap.remove(runtimeTraceId)
            trace.cacheModel
        } catch (e: Throwable) {
            reportError(e)
            null
        }
    }

    override fun endAllTraces(params: UiTraceEndParams) {
        // Clear sits after the loop in the same try, so one failing trace skips the rest and
        // leaves the map uncleared.
        try {
            uiTracesMap.values.forEach { applyEndParams(it, params) }
            uiTracesMap.clear()
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    private fun applyEndParams(
        trace: UiTraceHandler,
        params: UiTraceEndParams
    ) {
        // Shared by endTrace and endAllTraces: listener first, then the tree handler ends the
        // cache model.
        uiTraceWrapperHandler.onTraceEnded(trace, params)
        handlerProvider.invoke()?.endTrace(trace.cacheModel)
    }

    private fun reportError(e: Throwable) {
        // Falls back to an empty message when the throwable has none.
        logger.logError(e.message ?: "", e)
        IBGDiagnostics.reportNonFatal(e, e.message)
    }

    override fun clearTraces() {
        // The listener sees each trace before the map is emptied, and the tree handler clears
        // last; exceptions are not caught here.
        uiTracesMap.values.forEach { uiTraceWrapperHandler.onTraceCleared(it) }
        uiTracesMap.clear()
        handlerProvider.invoke()?.clearTraces()
    }

    override fun stopUiHangs() {
        uiTracesMap.values
            .asSequence()
            .map { it.uiHangsHandler }
            .forEach {
                // Each stored trace's hang handler is stopped, then reset, before the tree
                // handler's stopUiHangs runs.
                it.stop()
                it.reset()
            }
        handlerProvider.invoke()?.stopUiHangs()
    }

    companion object {
        /**
         * Capacity passed to LimitedLinkedHashmap for live traces.
         */
        private const val MAX_TRACES = 5
    }
}
