/*
 * Adapts compose listener callbacks into ComposableSpan events for the span sink. Each callback
 * builds one span subtype from its span id, screen name and time capture, then calls the sink
 * directly. The sink therefore sees events in the order the callbacks arrive. The chosen subtype
 * decides whether ComposeSpanRepository opens, updates or finishes the span.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.model.ComposableSpan
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Listens to different compose events then pass it to the repository for processing
 */
internal class ComposeSpansListener internal constructor(
    private val repository: ComposeSpanSink
) : ComposeEventListener {

    /**
     * This is the only callback that carries the add-as-screen flag. It produces the ScreenSpan
     * that opens a pending record in the repository.
     */
    override fun onCompositionStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
        isAddedAsScreen: Boolean
    ) {
        val spanEvent = ComposableSpan.ScreenSpan(
            spanId = spanId,
            composableName = screenName,
            timeCapture = timeMetricCapture,
            showAsScreen = isAddedAsScreen
        )
        repository.handleEvent(spanEvent)
    }

    /**
     * CompositionSpan is not one of the repository's open or finish types, so it only adds a
     * capture there. The span closes on rendering end or on disposal.
     */
    override fun onCompositionEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        val spanEvent = ComposableSpan.CompositionSpan(
            spanId = spanId,
            composableName = screenName,
            timeCapture = timeMetricCapture
        )
        repository.handleEvent(spanEvent)
    }

    override fun onMeasuringAndLayoutStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        val spanEvent = ComposableSpan.MeasuringAndLayoutSpan(
            spanId = spanId,
            composableName = screenName,
            timeCapture = timeMetricCapture
        )
        repository.handleEvent(spanEvent)
    }

    /**
     * The end of measure and layout is reported as MeasuringSpan, while its start is reported as
     * MeasuringAndLayoutSpan.
     */
    override fun onMeasuringAndLayoutEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        val spanEvent = ComposableSpan.MeasuringSpan(
            spanId = spanId,
            composableName = screenName,
            timeCapture = timeMetricCapture
        )
        repository.handleEvent(spanEvent)
    }

    override fun onRenderingStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        val spanEvent = ComposableSpan.RenderingSpan(
            spanId = spanId,
            composableName = screenName,
            timeCapture = timeMetricCapture
        )
        repository.handleEvent(spanEvent)
    }

    /**
     * RenderingEndSpan makes the repository record this capture and then persist the whole span.
     */
    override fun onRenderingEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        val spanEvent = ComposableSpan.RenderingEndSpan(
            spanId = spanId,
            composableName = screenName,
            timeCapture = timeMetricCapture
        )
        repository.handleEvent(spanEvent)
    }

    /**
     * Disposal maps to CompositionEndSpan, which finishes the span without recording this capture.
     */
    override fun onDispose(spanId: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) {
        val spanEvent = ComposableSpan.CompositionEndSpan(
            spanId = spanId,
            composableName = screenName,
            timeCapture = timeMetricCapture
        )
        repository.handleEvent(spanEvent)
    }
}
