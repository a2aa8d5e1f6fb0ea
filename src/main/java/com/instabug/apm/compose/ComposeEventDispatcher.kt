/*
 * Fans Compose lifecycle events for a screen id out to every registered ComposeEventListener. Each
 * public event method creates an EventTimeMetricCapture on the calling thread. It then queues a
 * task on a lazily obtained executor, and that task walks the listener set under its lock and
 * calls the matching callback. Listeners can be added or removed from any thread at any time,
 * because the set is synchronized and iteration holds its monitor.
 */
package com.instabug.apm.compose

import android.annotation.SuppressLint
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.Collections
import java.util.HashSet

object ComposeEventDispatcher {

    /**
     * Resolved on first use, not when the object initializes, and lazy's default mode synchronizes
     * that first access.
     */
    @delegate:SuppressLint("VisibleForTests")
    private val executor by lazy { ComposeSpansServiceLocator.getEventsDispatcherExecutor() }

    /**
     * Backed by a HashSet, so adding a listener that is already present leaves one entry, and
     * removal matches by equals.
     */
    private val listeners = Collections.synchronizedSet<ComposeEventListener>(HashSet())

    fun addListener(listener: ComposeEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ComposeEventListener) {
        listeners.remove(listener)
    }

    /**
     * Lets callers write ComposeEventDispatcher += listener; minusAssign below does the same for
     * removal.
     */
    operator fun plusAssign(listener : ComposeEventListener) {
        addListener(listener)
    }

    operator fun minusAssign(listener : ComposeEventListener) {
        removeListener(listener)
    }

    /**
     * Generic form of the methods below: event is a ComposeEventListener extension, so each
     * listener is the receiver it runs on.
     */
    private fun dispatchEvent(id: Int, screenName: String, event : ComposeEventListener.(id: Int, name: String, t: EventTimeMetricCapture) -> Unit) {
        val timeMetricCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.event(id, screenName, timeMetricCapture) }
            }
        }
    }

    fun onCompositionStarted(id: Int, screenName: String, showAsScreen: Boolean) {
        // Created before the handoff, so every listener receives the same capture instance, made
        // on the calling thread.
        val timeMetricCapture = EventTimeMetricCapture()
        executor.execute {
            // Iterating a synchronizedSet needs its own lock, and holding it makes any concurrent
            // add or remove wait until all listeners have been called.
            synchronized(listeners) {
                listeners.forEach { it.onCompositionStarted(id, screenName, timeMetricCapture, showAsScreen) }
            }
        }
    }

    fun onCompositionEnded(id: Int, screenName: String){
        val timeMetricCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onCompositionEnded(id,screenName,timeMetricCapture) }
            }
        }
    }
   fun onMeasuringAndLayoutStarted(id: Int, screenName: String){
       val timeMetricCapture = EventTimeMetricCapture()
       executor.execute {
           synchronized(listeners) {
               listeners.forEach { it.onMeasuringAndLayoutStarted(id, screenName,timeMetricCapture) }
           }
       }

    }

    fun onMeasuringAndLayoutEnded(id: Int, screenName: String){
        val timeMetricCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onMeasuringAndLayoutEnded(id, screenName,timeMetricCapture) }
            }
        }
    }

    fun onRenderingStarted(id: Int, screenName: String){
        val timeMetricCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onRenderingStarted(id, screenName,timeMetricCapture) }
            }
        }
    }

    fun onRenderingEnded(id: Int, screenName: String){
        val timeMetricCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onRenderingEnded(id, screenName, timeMetricCapture) }
            }
        }
    }

    fun onDispose(id: Int, screenName: String){
        val timeMetricCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onDispose(id,screenName, timeMetricCapture) }
            }
        }
    }


}
