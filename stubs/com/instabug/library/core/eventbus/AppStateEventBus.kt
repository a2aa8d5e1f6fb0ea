// Stand-in for the core SDK (com.instabug.library), which can't be had: the bus of app state changes.
package com.instabug.library.core.eventbus

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

/**
 * Posts [AppStateEvent.ForegroundAppStateEvent] when the first activity starts and
 * [AppStateEvent.BackgroundAppStateEvent] when the last started activity stops. It watches the
 * Application given to [attach] (done by Instabug.build); [post] is open to the host and tests.
 */
object AppStateEventBus : InstabugEventBus<AppStateEvent>() {
    private var application: Application? = null
    private var startedActivities = 0

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            val first = synchronized(this@AppStateEventBus) { ++startedActivities == 1 }
            if (first) post(AppStateEvent.ForegroundAppStateEvent())
        }

        override fun onActivityStopped(activity: Activity) {
            val last = synchronized(this@AppStateEventBus) {
                if (startedActivities > 0) --startedActivities == 0 else false
            }
            if (last) post(AppStateEvent.BackgroundAppStateEvent())
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityResumed(activity: Activity) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    @JvmStatic
    @Synchronized
    fun attach(application: Application) {
        if (this.application === application) return
        detach()
        this.application = application
        startedActivities = 0
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    @JvmStatic
    @Synchronized
    fun detach() {
        application?.unregisterActivityLifecycleCallbacks(callbacks)
        application = null
        startedActivities = 0
    }
}
