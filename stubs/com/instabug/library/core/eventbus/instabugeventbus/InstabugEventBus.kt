// Stand-in for the core SDK (com.instabug.library), which can't be had: an in-process event bus.
package com.instabug.library.core.eventbus.instabugeventbus

import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers every posted event to the current subscribers, synchronously on the posting thread and
 * in subscription order. Posting and subscribing are thread-safe; a subscriber that throws does not
 * stop delivery to the others.
 */
open class InstabugEventBus<T> {
    private val subscribers = CopyOnWriteArrayList<Subscriber<in T>>()

    open fun post(event: T) {
        for (subscriber in subscribers) {
            try {
                subscriber.onNewEvent(event)
            } catch (t: Throwable) {
                android.util.Log.e("IBG-Core", "Event subscriber failed", t)
            }
        }
    }

    open fun subscribe(subscriber: Subscriber<in T>): IBGDisposable {
        // A holder per subscription, so disposing removes exactly this subscription.
        val holder = Subscriber<T> { event -> subscriber.onNewEvent(event) }
        subscribers.add(holder)
        return IBGDisposable { subscribers.remove(holder) }
    }
}
