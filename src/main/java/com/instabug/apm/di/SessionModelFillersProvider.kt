/*
 * Supplies the session model fillers in order, compose spans then app flow, dropping any null one.
 * The array is built lazily once, so every invoke returns that same array instance.
 */
package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller

internal class SessionModelFillersProvider : Provider<Array<SessionModelFiller>> {

    private val sessionModelFillers by lazy {
        listOfNotNull(
            ComposeSpansServiceLocator.getComposeSpansSessionModelFiller(),
            AppFlowServiceLocator.getSessionModelFiller(),
        ).toTypedArray()
    }

    override fun invoke(): Array<SessionModelFiller> = sessionModelFillers
}
