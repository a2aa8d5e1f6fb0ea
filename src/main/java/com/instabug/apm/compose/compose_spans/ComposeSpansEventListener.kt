/*
 * Turns each compose lifecycle callback into the matching ComposeSpanEvent subclass and passes it
 * to the repository. The listener keeps no state of its own. Its callbacks are one-line forwards,
 * so the order in which they arrive is the order in which the repository receives them. Grouping
 * the events into spans and deciding when to persist them is left to the repository.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.model.ComposeSpanEvent
import com.instabug.apm.model.EventTimeMetricCapture

internal class ComposeSpansEventListener(private val repository: ComposeSpansEventsRepository) :
    ComposeEventListener {
    /**
     * Only the composition start carries showAsScreen. The repository combines that flag with the
     * segmentation setting once, when it opens the model.
     */
    override fun onCompositionStarted(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
        showAsScreen: Boolean,
    ) = repository.addEvent(
        ComposeSpanEvent.CompositionStarted(
            id,
            screenName,
            timeMetricCapture,
            showAsScreen
        )
    )

    override fun onCompositionEnded(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) = repository.addEvent(ComposeSpanEvent.CompositionEnded(id, screenName, timeMetricCapture))

    override fun onMeasuringAndLayoutStarted(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) = repository.addEvent(
        ComposeSpanEvent.MeasuringAndLayoutStarted(
            id,
            screenName,
            timeMetricCapture
        )
    )

    override fun onMeasuringAndLayoutEnded(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) = repository.addEvent(
        ComposeSpanEvent.MeasuringAndLayoutEnded(
            id,
            screenName,
            timeMetricCapture
        )
    )

    override fun onRenderingStarted(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) = repository.addEvent(ComposeSpanEvent.RenderingStarted(id, screenName, timeMetricCapture))

    override fun onRenderingEnded(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) = repository.addEvent(ComposeSpanEvent.RenderingEnded(id, screenName, timeMetricCapture))

    /**
     * Dispose is forwarded like any other stage, but the repository treats it as the point to
     * flush the partial model without recording the dispose itself.
     */
    override fun onDispose(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) = repository.addEvent(ComposeSpanEvent.Dispose(id, screenName, timeMetricCapture))

}
