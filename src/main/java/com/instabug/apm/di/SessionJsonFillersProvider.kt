package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.compose_spans.ComposeSpansLocator
import com.instabug.apm.networking.mapping.sessions.SessionMapper

/**
 * Provides [SessionMapper] implementations that fill session JSON fields.
 */
internal class SessionJsonFillersProvider : DependencyProvider<Array<SessionMapper>> {

    /**
     * Resolved once on first call; order of fillers is the order they appear here.
     */
    private val fillersLazy = lazy {
        arrayOf<SessionMapper>(
            ServiceLocator.getUiTracesSessionFeatureJsonFiller(),
            ComposeSpansLocator.sessionJsonMapper,
            AppFlowServiceLocator.createExecutionTraceMapperPair()
        )
    }

    private val fillers: Array<SessionMapper>
        get() = fillersLazy.value

    /**
     * Returns the shared cached array on every call.
     */
    override operator fun invoke(): Array<SessionMapper> = fillers
}
