/*
 * Receives the new app state and the previous one together on each dispatch.
 */
package com.instabug.apm.appStateDispacher

internal fun interface AppStateEventListener {
    fun invoke(events: CombinedAppStateEvents)
}
