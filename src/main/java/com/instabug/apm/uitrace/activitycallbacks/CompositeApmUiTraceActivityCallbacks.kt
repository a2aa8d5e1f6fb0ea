/*
 * Fans each activity lifecycle event out to a changing set of APMUiTraceActivityCallbacks, so one
 * registration with the lifecycle source can feed several listeners. Listeners join and leave
 * through add and remove and are held only weakly, so a listener that nothing else references may
 * drop out of the set without remove being called. Every override takes the set's lock and then
 * passes its arguments unchanged to each listener in turn. The order follows the weak map's
 * hashing, not the order of add calls, and with an empty set an event does nothing.
 */
package com.instabug.apm.uitrace.activitycallbacks

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.Collections
import java.util.WeakHashMap

internal class CompositeApmUiTraceActivityCallbacks : APMUiTraceActivityCallbacks {

    // We don't use mutableSetOf or mutableListOf as those don't support weak references
    private val callbacks: MutableSet<APMUiTraceActivityCallbacks> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<APMUiTraceActivityCallbacks, Boolean>())
    )

    /**
     * Returns false when an equal callback is already registered, since the set keeps one entry
     * per key; the caller must keep its own strong reference or the entry can be collected.
     */
    fun add(callback: APMUiTraceActivityCallbacks): Boolean {
        return callbacks.add(callback)
    }

    /**
     * Returns false when the callback was never added or has already been collected.
     */
    fun remove(callback: APMUiTraceActivityCallbacks): Boolean {
        return callbacks.remove(callback)
    }

    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        // The lock is the synchronized set itself, so add and remove calls from other threads wait
        // until this loop ends; the wrapper does not guard iteration unless the caller holds this
        // lock.
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreCreated(activity, savedInstanceState, timeMetric, uiTraceId)
            }
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {

        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityCreated(activity, savedInstanceState, timeMetric, uiTraceId)
            }
        }
    }

    /**
     * Unlike the pre and on created events, this one carries no uiTraceId, so listeners cannot tie
     * it to a trace from these arguments alone.
     */
    override fun onActivityPostCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture
    ) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPostCreated(activity, savedInstanceState, timeMetric)
            }
        }
    }

    override fun onActivityPreStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreStarted(activity, timeMetric)
            }
        }
    }

    override fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityStarted(activity, timeMetric)
            }
        }
    }

    override fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPostStarted(activity, timeMetric)
            }
        }
    }

    override fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreResumed(activity, timeMetric)
            }
        }
    }

    /**
     * Of the start and resume events, only this one forwards a uiTraceId.
     */
    override fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, uiTraceId: Long) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityResumed(activity, timeMetric, uiTraceId)
            }
        }
    }

    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPostResumed(activity, timeMetric)
            }
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPaused(activity, timeMetric)
            }
        }
    }

    /**
     * isChangingConfigurations is passed unchanged to every callback, so all of them see the same value
     * for this stop.
     */
    override fun onActivityStopped(activity: Activity, isChangingConfigurations: Boolean) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityStopped(activity, isChangingConfigurations)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivitySaveInstanceState(activity, outState)
            }
        }
    }

    /**
     * This is the last event forwarded for an activity, and it carries neither a time capture nor
     * a trace id.
     */
    override fun onActivityDestroyed(activity: Activity) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityDestroyed(activity)
            }
        }
    }
}
