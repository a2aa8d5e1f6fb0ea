// Stand-in for the core SDK (com.instabug.library), which can't be had: the distinct-by operator of the event bus.
package com.instabug.library.core.eventbus.instabugeventbus.operators

import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

/**
 * A view of [source] that passes an event on only when its key (from [selector]) differs from the
 * key of the last event passed to the same subscriber. The first event always passes.
 */
class DistinctBy<T, K>(
    private val source: InstabugEventBus<T>,
    private val selector: (T) -> K?,
) {
    fun subscribe(subscriber: Subscriber<in T>): IBGDisposable {
        val lock = Any()
        var hasLast = false
        var lastKey: K? = null
        return source.subscribe(Subscriber<T> { event ->
            val key = selector(event)
            val changed = synchronized(lock) {
                if (hasLast && lastKey == key) {
                    false
                } else {
                    hasLast = true
                    lastKey = key
                    true
                }
            }
            if (changed) subscriber.onNewEvent(event)
        })
    }
}

fun <T, K> InstabugEventBus<T>.distinctBy(selector: (T) -> K?): DistinctBy<T, K> =
    DistinctBy(this, selector)
