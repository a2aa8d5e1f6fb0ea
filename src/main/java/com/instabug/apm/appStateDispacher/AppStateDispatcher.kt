/*
 * Subscribes once to the app state bus, with events filtered by distinctBy keyed on the event's
 * class. Each event is handed to the executor, which notifies every listener with the new event
 * paired with the previous one, then records the new event as current. Listeners are held weakly
 * and drop out once they are garbage-collected.
 */
package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.instabugeventbus.operators.distinctBy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * Dispatches app state events to the registered [AppStateEventListener]s
 * and keeps track of the current app state.
 *
 * @param executor The executor on which events are dispatched to the listeners
 */
internal class AppStateDispatcher(
    private val executor: Executor
) {
    // Events are filtered by their class
    private val distinctEvents = distinctBy(AppStateEventBus) { it?.let { event -> event::class } }
    /**
     * This stays null until subscribe() first runs, so repeated subscribe() calls do not add
     * further bus subscriptions.
     */
    private var subscription: IBGDisposable? = null

    /**
     * The WeakHashMap keys let a listener vanish once it is collected, even without
     * removeListener().
     */
    private val listeners =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<AppStateEventListener, Boolean>()))

    var currentEvent : AppStateEvent? = null
        get() = synchronized(this) {
            field
        }
        private set

    private fun updateCurrentEvent(event: AppStateEvent) = synchronized(this) {
        currentEvent = event
    }

    private fun dispatchAndUpdateCurrentState(event: AppStateEvent) =
        executor.execute {
            // Iterating a synchronizedSet requires holding its own lock by hand.
            synchronized(listeners) {
                for (listener in listeners) {
                    // For example, if the previous event was A and the new one is B, each listener
                    // gets (B, A). On the first event, the previous value is null.
                    listener.invoke(CombinedAppStateEvents(event, currentEvent))
                }
            }
            // This runs only after all listeners are notified, so currentEvent still returns the
            // prior event during dispatch.
            updateCurrentEvent(event)
        }

    fun subscribe() {
        if (subscription == null) {
            subscription = distinctEvents.subscribe(::dispatchAndUpdateCurrentState)
        }
    }

    fun addListener(listener: AppStateEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppStateEventListener) {
        listeners.remove(listener)
    }

    fun register(listener: AppStateEventListener) {
        addListener(listener)
    }

    fun unregister(listener: AppStateEventListener) {
        removeListener(listener)
    }
}
