/*
 * Returns the dispatcher's current app state event, read from the core ServiceLocator on each
 * call; it may be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.library.core.eventbus.AppStateEvent

internal class AppStateProvider: Provider<AppStateEvent?> {
    override fun invoke(): AppStateEvent? {
        return ServiceLocator.getAppStateEventDispatcher().currentAppStateEvent
    }
}
