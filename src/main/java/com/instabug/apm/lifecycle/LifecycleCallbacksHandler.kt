package com.instabug.apm.lifecycle

import android.app.Application

/**
 * Receives the application's activity lifecycle events and hands them to app-launch capture and
 * to the UI trace callbacks.
 */
internal interface LifecycleCallbacksHandler : Application.ActivityLifecycleCallbacks {

    /**
     * Registers for the activity events of the application; does nothing without an application
     * context.
     */
    fun register()

    /**
     * Stops the activity events; does nothing without an application context.
     */
    fun unregister()

    /**
     * The app's own end of its launch.
     */
    fun endAppLaunch()
}
