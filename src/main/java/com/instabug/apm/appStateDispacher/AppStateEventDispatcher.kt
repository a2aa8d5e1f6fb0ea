/*
 * Subscribes to the app-state event bus, with events filtered by distinctBy keyed on their class.
 * Each event that gets through is handled on the given executor: every weakly held listener
 * receives the new event paired with the last recorded one, and then the new event is recorded.
 * Nothing is dispatched until start is called.
 */
package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.core.eventbus.instabugeventbus.operators.DistinctBy
import com.instabug.library.core.eventbus.instabugeventbus.operators.distinctBy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import kotlin.reflect.KClass

internal class AppStateEventDispatcher(private val executor: Executor) {
    /**
     * The key is each event's KClass, and a null event gives a null key.
     */
    private val appStateEventBus: DistinctBy<AppStateEvent, KClass<out AppStateEvent>> =
        AppStateEventBus.distinctBy { it?.let { appStateEvent -> appStateEvent::class } }

    /**
     * Stays null until start subscribes, and is then used to prevent a second subscription.
     */
    private var appStateEventDisposable: IBGDisposable? = null

    // Listeners are held weakly so registering does not keep them alive
    private val listeners: MutableSet<AppStateEventListener> =
        Collections.synchronizedSet(
            Collections.newSetFromMap(
                WeakHashMap<AppStateEventListener, Boolean>()
            )
        )
    /**
     * Locking on the dispatcher keeps reads from callers consistent with writes made on the
     * executor thread.
     */
    var currentAppStateEvent: AppStateEvent? = null
        private set(value) = synchronized(this) {
            field = value
        }
        get() = synchronized(this) {
            return field
        }

    /**
     * The previous event is read before the update, so with current A and new B every listener
     * sees (B, A). If a listener throws, the recorded state stays unchanged.
     */
    private fun dispatchAndUpdateCurrentState(newAppStateEvent: AppStateEvent?) {
        executor.execute {
            // A synchronizedSet must be locked by hand while iterating, and the lock also blocks
            // add and remove during dispatch.
            synchronized(listeners) {
                listeners.iterator().forEach { listener ->
                    listener.invoke(
                        CombinedAppStateEvents(
                            currentAppStateEvent = newAppStateEvent,
                            previousAppStateEvent = currentAppStateEvent
                        )
                    )
                }
            }
            currentAppStateEvent = newAppStateEvent
        }
    }

    fun start() {
        if (appStateEventDisposable == null) {
            appStateEventDisposable =
                appStateEventBus.subscribe(Subscriber(::dispatchAndUpdateCurrentState))
        }
    }

    fun addListener(listener: AppStateEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppStateEventListener) {
        listeners.remove(listener)
    }

    operator fun plusAssign(listener: AppStateEventListener) {
        addListener(listener)
    }

    operator fun minusAssign(listener: AppStateEventListener) {
        removeListener(listener)
    }
}
