/*
 * Pairs an incoming app state event with the one recorded before it; either may be null.
 */
package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent

internal class CombinedAppStateEvents(
    val currentAppStateEvent: AppStateEvent?,
    val previousAppStateEvent: AppStateEvent?
)
