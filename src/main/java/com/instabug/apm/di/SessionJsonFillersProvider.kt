/*
 * Gathers the session JSON fillers of UI traces, compose spans and app flow, in that order, into
 * an array computed once and reused.
 */
package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller

/**
 * Provides [SessionFeatureJsonFiller] implementations that fill session JSON fields.
 */
internal class SessionJsonFillersProvider : Provider<Array<SessionFeatureJsonFiller>> {

    private val fillersLazy = lazy {
        // Null fillers are dropped, so the array can be shorter or empty; a locator that returns
        // null on the first call stays excluded afterwards.
        listOfNotNull(
            ServiceLocator.getUiTracesSessionFeatureJsonFiller(),
            ComposeSpansServiceLocator.getSessionFeatureJsonFiller(),
            AppFlowServiceLocator.getSessionFeatureJsonFiller()
        ).toTypedArray()
    }

    private val fillers: Array<SessionFeatureJsonFiller>
        get() = fillersLazy.value

    override operator fun invoke(): Array<SessionFeatureJsonFiller> = fillers
}
