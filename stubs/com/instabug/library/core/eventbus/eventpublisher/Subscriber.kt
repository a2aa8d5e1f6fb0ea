// Stand-in for the core SDK (com.instabug.library), which can't be had: receives events from a bus.
package com.instabug.library.core.eventbus.eventpublisher

fun interface Subscriber<in T> {
    fun onNewEvent(event: T)
}
