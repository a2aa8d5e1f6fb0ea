/*
 * Collects session data mappers from the compose spans and app flow locators into an array, in
 * that order, resolved on first invocation.
 */
package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.compose_spans.ComposeSpansLocator
import com.instabug.apm.networking.mapping.sessions.SessionDataMapper

/**
 * Provides all [SessionDataMapper] implementations.
 */
internal class SessionDataMappersProvider : DependencyProvider<Array<SessionDataMapper>> {

    /**
     * The locators are not touched until the first invoke; later calls return the same array.
     */
    private val mappersLazy = lazy {
        arrayOf<SessionDataMapper>(
            ComposeSpansLocator.sessionSyncer,
            AppFlowServiceLocator.getFlowSessionCoordinator()
        )
    }

    private val mappers: Array<SessionDataMapper>
        get() = mappersLazy.value

    override operator fun invoke(): Array<SessionDataMapper> = mappers
}
