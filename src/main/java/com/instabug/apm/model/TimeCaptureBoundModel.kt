package com.instabug.apm.model

/**
 * When no time capture is passed, a new EventTimeMetricCapture is made at construction, which
 * records the moment the model was bound.
 */
internal class TimeCaptureBoundModel<T> @JvmOverloads constructor(val model: T, val timeCapture: EventTimeMetricCapture = EventTimeMetricCapture())
