/*
 * Models one timed compose span as a sealed hierarchy. Each subclass passes its own fixed integer
 * type code, from 0 to 6, to the base class, and callers supply the id, name and capture. Only
 * ScreenSpan carries an extra showAsScreen flag.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * type is set only by the subclass constructors, so it always matches the concrete class.
 */
internal sealed class ComposableSpan(
    val spanId: Int,
    val composableName: String,
    val type: Int,
    val timeCapture: EventTimeMetricCapture,
) {
    /**
     * Type 0, and the only span with a field of its own.
     */
    class ScreenSpan(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
        val showAsScreen: Boolean,
    ) : ComposableSpan(spanId, composableName, 0, timeCapture)

    class CompositionSpan(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
    ) : ComposableSpan(spanId, composableName, 1, timeCapture)

    class MeasuringAndLayoutSpan(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
    ) : ComposableSpan(spanId, composableName, 2, timeCapture)

    class MeasuringSpan(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
    ) : ComposableSpan(spanId, composableName, 3, timeCapture)

    class RenderingSpan(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
    ) : ComposableSpan(spanId, composableName, 4, timeCapture)

    class RenderingEndSpan(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
    ) : ComposableSpan(spanId, composableName, 5, timeCapture)

    /**
     * Type 6 is the highest code, giving seven codes in all, one more than the six capture slots
     * in ComposableCaptures.
     */
    class CompositionEndSpan(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
    ) : ComposableSpan(spanId, composableName, 6, timeCapture)
}
