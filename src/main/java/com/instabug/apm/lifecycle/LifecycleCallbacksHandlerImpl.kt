package com.instabug.apm.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.model.common.Session
import java.util.WeakHashMap

/**
 * Registered with the application, it captures each activity event's time and passes it on:
 * - to app-launch capture, only when APM was enabled when this handler was made (the library's
 *   start), with the earliest capture of each step (the pre-step event where the platform sends
 *   one);
 * - to the UI trace callbacks, every event, with a UI trace id for the created and resumed steps:
 *   an activity keeps one id from its creation to its first resume, and each later resume gets a
 *   new one. Ids increase and come from the event's timestamp in microseconds.
 * It also passes every new APM session to app-launch capture, so a launch captured before any
 * session is stored for the next one.
 */
internal class LifecycleCallbacksHandlerImpl @JvmOverloads constructor(
    private val contextProvider: Provider<Context?>,
    private val isApmEnabled: Boolean,
    private val appLaunchLifeCycleCallbacks: AppLaunchLifeCycleCallbacks,
    private val uiTraceActivityCallbacksProvider: Provider<APMUiTraceActivityCallbacks> =
        Provider { UiTracesServiceLocator.getApmUiTraceActivityCallbacks() }
) : LifecycleCallbacksHandler, APMSessionObserver {

    // Per-activity state, kept from the first event until the activity is destroyed.
    private class ActivityEvents {
        var preCreatedCapture: EventTimeMetricCapture? = null
        var preStartedCapture: EventTimeMetricCapture? = null
        var uiTraceId: Long? = null
    }

    // Weak keys, so an activity is never kept alive by this map; entries are also removed on
    // destroy. Accessed under this object's lock.
    private val activityEvents = WeakHashMap<Activity, ActivityEvents>()
    private var lastUiTraceId = 0L

    init {
        // From here the registry holds this handler strongly until it is unregistered.
        SessionObserverHandler.register(this)
    }

    @Synchronized
    private fun eventsOf(activity: Activity) = activityEvents.getOrPut(activity) { ActivityEvents() }

    // Callers hold the lock. Example: last id 1,000 and timestamp 1,000 give 1,001, so ids stay
    // strictly increasing even if the clock repeats or goes back.
    private fun newUiTraceId(timeCapture: EventTimeMetricCapture): Long =
        maxOf(timeCapture.timeStampMicro, lastUiTraceId + 1).also { lastUiTraceId = it }

    // Pre-created and created share one id: whichever runs first assigns it. Below API 29 there is
    // no pre-created event, so created assigns it.
    @Synchronized
    private fun creationUiTraceId(activity: Activity, timeCapture: EventTimeMetricCapture): Long =
        eventsOf(activity).let { events ->
            events.uiTraceId ?: newUiTraceId(timeCapture).also { events.uiTraceId = it }
        }

    /**
     * The id given at creation serves the first resume; later resumes get new ones.
     */
    @Synchronized
    private fun resumeUiTraceId(activity: Activity, timeCapture: EventTimeMetricCapture): Long {
        val events = eventsOf(activity)
        // Example: creation gave id 5,000; the first resume returns 5,000 and clears it, and the
        // next resume gets a new id.
        return events.uiTraceId?.also { events.uiTraceId = null } ?: newUiTraceId(timeCapture)
    }

    override fun register() {
        (contextProvider()?.applicationContext as? Application)?.registerActivityLifecycleCallbacks(this)
    }

    override fun unregister() {
        (contextProvider()?.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(this)
    }

    override fun endAppLaunch() {
        appLaunchLifeCycleCallbacks.endAppLaunch()
    }

    override fun onNewSessionStarted(session: Session, lastSession: Session?) {
        appLaunchLifeCycleCallbacks.onNewSessionStarted(session)
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        val timeCapture = EventTimeMetricCapture()
        // Kept so app-launch capture can use this earlier time at the created event.
        eventsOf(activity).preCreatedCapture = timeCapture
        uiTraceActivityCallbacksProvider().onActivityPreCreated(
            activity, savedInstanceState, timeCapture, creationUiTraceId(activity, timeCapture)
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val timeCapture = EventTimeMetricCapture()
        if (isApmEnabled) {
            // Below API 29 there is no pre-created event, so the created event's own time is used.
            val launchCapture = eventsOf(activity).preCreatedCapture ?: timeCapture
            appLaunchLifeCycleCallbacks.onActivityCreated(activity, launchCapture)
        }
        uiTraceActivityCallbacksProvider().onActivityCreated(
            activity, savedInstanceState, timeCapture, creationUiTraceId(activity, timeCapture)
        )
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
        uiTraceActivityCallbacksProvider().onActivityPostCreated(activity, savedInstanceState, EventTimeMetricCapture())
    }

    override fun onActivityPreStarted(activity: Activity) {
        val timeCapture = EventTimeMetricCapture()
        eventsOf(activity).preStartedCapture = timeCapture
        uiTraceActivityCallbacksProvider().onActivityPreStarted(activity, timeCapture)
    }

    override fun onActivityStarted(activity: Activity) {
        val timeCapture = EventTimeMetricCapture()
        if (isApmEnabled) {
            val events = eventsOf(activity)
            val launchCapture = events.preStartedCapture ?: timeCapture
            // Cleared so a later start uses only its own pre-start time, never one left from an
            // earlier start.
            events.preStartedCapture = null
            appLaunchLifeCycleCallbacks.onActivityStarted(activity, launchCapture)
        }
        uiTraceActivityCallbacksProvider().onActivityStarted(activity, timeCapture)
    }

    override fun onActivityPostStarted(activity: Activity) {
        uiTraceActivityCallbacksProvider().onActivityPostStarted(activity, EventTimeMetricCapture())
    }

    override fun onActivityPreResumed(activity: Activity) {
        uiTraceActivityCallbacksProvider().onActivityPreResumed(activity, EventTimeMetricCapture())
    }

    override fun onActivityResumed(activity: Activity) {
        val timeCapture = EventTimeMetricCapture()
        if (isApmEnabled) {
            appLaunchLifeCycleCallbacks.onActivityResumed(activity, timeCapture)
        }
        uiTraceActivityCallbacksProvider().onActivityResumed(
            activity, timeCapture, resumeUiTraceId(activity, timeCapture)
        )
    }

    override fun onActivityPostResumed(activity: Activity) {
        uiTraceActivityCallbacksProvider().onActivityPostResumed(activity, EventTimeMetricCapture())
    }

    override fun onActivityPaused(activity: Activity) {
        uiTraceActivityCallbacksProvider().onActivityPaused(activity, EventTimeMetricCapture())
    }

    override fun onActivityStopped(activity: Activity) {
        if (isApmEnabled) {
            appLaunchLifeCycleCallbacks.onActivityStopped()
        }
        // Tells the UI trace callbacks whether the stop is part of a configuration change.
        uiTraceActivityCallbacksProvider().onActivityStopped(activity, activity.isChangingConfigurations)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        uiTraceActivityCallbacksProvider().onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        uiTraceActivityCallbacksProvider().onActivityDestroyed(activity)
        // Removed after the UI trace callbacks see the destroy; a later event for the same object
        // would start a fresh entry.
        synchronized(this) { activityEvents.remove(activity) }
    }
}
