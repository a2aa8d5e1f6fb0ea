/*
 * Defines the seven lifecycle events of a composable span, each tying a composable id and name to
 * a time capture and a fixed eventId. Each subclass hard-codes its eventId, so ids 0 to 5 run as
 * start and end pairs for composition, measuring and layout, and rendering, and dispose comes last
 * as 6.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

// eventId is also the slot index of the event in ComposeSpansModel.events
sealed class ComposeSpanEvent(val id: Int, val composableName: String, val eventId: Int, val timeCapture: EventTimeMetricCapture) {
    class CompositionStarted(id : Int, composableName: String, timeCapture: EventTimeMetricCapture, val showAsScreen: Boolean): ComposeSpanEvent(id, composableName, 0, timeCapture)
    class CompositionEnded(id : Int, composableName: String, timeCapture: EventTimeMetricCapture): ComposeSpanEvent(id, composableName, 1, timeCapture)
    class MeasuringAndLayoutStarted(id : Int, composableName: String, timeCapture: EventTimeMetricCapture): ComposeSpanEvent(id, composableName, 2, timeCapture)
    class MeasuringAndLayoutEnded(id : Int, composableName: String, timeCapture: EventTimeMetricCapture): ComposeSpanEvent(id, composableName, 3, timeCapture)
    class RenderingStarted(id : Int, composableName: String, timeCapture: EventTimeMetricCapture): ComposeSpanEvent(id, composableName, 4, timeCapture)
    class RenderingEnded(id : Int, composableName: String, timeCapture: EventTimeMetricCapture): ComposeSpanEvent(id, composableName, 5, timeCapture)
    /**
     * Dispose carries eventId 6, which lies past the six slots of ComposeSpansModel.events, so
     * that model's set operator ignores it.
     */
    class Dispose(id : Int, composableName: String, timeCapture: EventTimeMetricCapture): ComposeSpanEvent(id, composableName, 6, timeCapture)
}
