// Stand-in for the core SDK (com.instabug.library), which can't be had: the app's foreground/background events.
package com.instabug.library.core.eventbus

/** [timeStampMillis] is wall-clock time (System.currentTimeMillis) of the change. */
sealed class AppStateEvent {
    class ForegroundAppStateEvent(
        val timeStampMillis: Long = System.currentTimeMillis()
    ) : AppStateEvent() {
        override fun toString() = "ForegroundAppStateEvent(timeStampMillis=$timeStampMillis)"
    }

    class BackgroundAppStateEvent(
        val timeStampMillis: Long = System.currentTimeMillis()
    ) : AppStateEvent() {
        override fun toString() = "BackgroundAppStateEvent(timeStampMillis=$timeStampMillis)"
    }
}
