/*
 * Pairs a model with an event time capture, which is newly constructed when none is passed.
 */
package com.instabug.apm.model

internal class TimeCaptureBoundModel<T> @JvmOverloads constructor(val model: T, val timeCapture: EventTimeMetricCapture = EventTimeMetricCapture())

/**
 * Returns null for a null model, otherwise a non-null pair sharing the same capture instance.
 */
internal fun <T : Any> TimeCaptureBoundModel<T?>.takeIfModelNotNull(): TimeCaptureBoundModel<T>? {
    return model?.let {
        TimeCaptureBoundModel(it, timeCapture = this.timeCapture)
    }
}
