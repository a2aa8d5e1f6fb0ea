/*
 * Keeps up to five live UI trace wrappers in memory, keyed by runtime trace id, and mirrors their
 * lifecycle to a handler that persists cache models. Start fetches or creates a wrapper, lets the
 * wrapper handler start it, then asks the persistence handler to save it. End and endAll run the
 * wrapper handler before the persistence handler, then drop wrappers from the map. Providers are
 * resolved on each call, so a null handler or factory skips persistence or creation.
 */
package com.instabug.apm.uitrace.repo

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.handler.UiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceWrapperHandler
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class UiTracesRepoImpl(
    private val handlerProvider: Provider<UiTraceHandler?>,
    private val uiTraceWrapperFactoryProvider: Provider<ParameterizedFactory<UiTraceWrapper, Long>?>,
    private val logger: Logger,
    private val uiTraceWrapperHandler: UiTraceWrapperHandler

) : UiTracesRepo {
    // Keeps at most 5 traces at a time
    private val uiTracesMap: LimitedLinkedHashmap<String, UiTraceWrapper> by lazy {
        LimitedLinkedHashmap(5)
    }

    /**
     * This method will construct a new [UiTraceWrapper] and store it in [uiTracesMap], if construction
     * failed it will return null
     */
    override fun create(runtimeTraceId: String, traceId: Long): UiTraceWrapper? {
        // A blank id returns null without consulting the factory, so nothing is stored under a
        // blank key; a null factory also yields null.
        val uiTrace = if (runtimeTraceId.isBlank()) {
            null
        } else {
            uiTraceWrapperFactoryProvider()?.create(traceId)
        }
        return uiTrace?.let {
            uiTracesMap[runtimeTraceId] = it
            it
        }
    }

    override fun start(runtimeTraceId: String, initModel: UiTraceInitParams) {
        getOrCreateInitialUiTrace(runtimeTraceId, initModel.traceId)?.let {
            uiTraceWrapperHandler.start(it, initModel)

            handlerProvider()?.saveIfPossible(it.cacheModel)
        }
    }

    override fun getOrCreateInitialUiTrace(
        runtimeTraceId: String,
        traceId: Long
    ): UiTraceWrapper? {
        // An existing wrapper wins, so a second start for the same id with a different traceId
        // keeps the first trace's id.
        return uiTracesMap[runtimeTraceId] ?: create(runtimeTraceId, traceId)
    }

    override fun setSessionIdAndSaveIfPossible(sessionId: String) {
        try {
            uiTracesMap.values
                .asSequence()
                .map { it.cacheModel }
                .filter { it.sessionId == null }
                .forEach {
                    it.sessionId = sessionId
                    handlerProvider()?.saveIfPossible(it)
                }
        } catch (e: Throwable) {
            reportAndLogError(e)
        }
    }

    override fun end(runtimeTraceId: String, params: UiTraceEndParams): UiTraceCacheModel? {
        // Retrieve the existing UiTraceWrapper from uiTracesMap
        return (uiTracesMap[runtimeTraceId] ?: run {
            logger.logSDKProtected("uiTraceModel is null, can't update")
            null
        })?.run {
            try {
                endSingleTrace(this, params)
                // Removal happens only after ending succeeds; if endSingleTrace throws, the
                // wrapper stays in the map and null is returned.
                uiTracesMap.remove(runtimeTraceId)
                this.cacheModel
            } catch (e: Throwable) {
                reportAndLogError(e)
                null
            }
        }
    }


    private fun endSingleTrace(uiTrace: UiTraceWrapper, params: UiTraceEndParams) {

        uiTraceWrapperHandler.end(uiTrace, params)

        handlerProvider()?.end(uiTrace.cacheModel)
    }


    override fun endAll(params: UiTraceEndParams) {
        try {
            uiTracesMap.entries.forEach { (_, uiTraceModel) ->
                endSingleTrace(uiTraceModel, params)
            }
            // If any trace fails to end, the exception skips clear(), so every wrapper, including
            // ones already ended, remains in the map.
            uiTracesMap.clear()
        } catch (e: Throwable) {
            reportAndLogError(e)
        }

    }

    override fun clearAll() {
        uiTracesMap.entries.forEach { (_, uiTrace) ->
            uiTraceWrapperHandler.clean(uiTrace)
        }
        uiTracesMap.clear()
        // Wrappers are cleaned before the map is emptied, and persisted traces are removed only if
        // a handler is available.
        handlerProvider()?.removeAll()
    }

    override fun clearUiHangs() {
        uiTracesMap.values.asSequence().map {
            it.uiHangsHandler
        }.forEach {
            it.stop()
            it.clearUiHangModel()
        }
        handlerProvider()?.removeUiHangs()
    }


    private fun reportAndLogError(throwable: Throwable) {
        // Failures are logged and reported as non-fatal instead of being rethrown, so callers
        // never receive the exception.
        logger.logSDKError(throwable.message ?: "", throwable)
        IBGDiagnostics.reportNonFatal(throwable, throwable.message)
    }
}
