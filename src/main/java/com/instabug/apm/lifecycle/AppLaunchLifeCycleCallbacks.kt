/*
 * Callbacks for app launch tracking, where create, start and resume events each carry an activity
 * and a time capture.
 */
package com.instabug.apm.lifecycle

import android.app.Activity
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.model.common.Session

internal interface AppLaunchLifeCycleCallbacks {
    fun onActivityCreated(activity: Activity, timeMetricCapture: EventTimeMetricCapture)
    fun onActivityStarted(activity: Activity, timeMetricCapture: EventTimeMetricCapture)
    fun onActivityResumed(activity: Activity, timeMetricCapture: EventTimeMetricCapture)
    /**
     * Stop, by contrast, receives neither an activity nor a time capture.
     */
    fun onActivityStopped()
    fun endAppLaunch()
    fun onNewSessionStarted(session: Session)
}
