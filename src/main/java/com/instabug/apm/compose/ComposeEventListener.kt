/*
 * Callbacks that ComposeEventDispatcher delivers on its executor, each carrying the id, the screen
 * name and the capture created when the event was raised.
 */
package com.instabug.apm.compose

import com.instabug.apm.model.EventTimeMetricCapture

interface ComposeEventListener {
    /**
     * showAsScreen is passed through unchanged from ComposeEventDispatcher.onCompositionStarted.
     */
    fun onCompositionStarted(id: Int, screenName: String, timeMetricCapture : EventTimeMetricCapture, showAsScreen : Boolean)

    fun onCompositionEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onMeasuringAndLayoutStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onMeasuringAndLayoutEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onRenderingStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onRenderingEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onDispose(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
}
