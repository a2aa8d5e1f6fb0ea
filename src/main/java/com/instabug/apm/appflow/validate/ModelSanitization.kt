package com.instabug.apm.appflow.validate

import com.instabug.apm.model.TimedValue
import com.instabug.apm.sanitization.Sanitizer

/**
 * Sanitize the value of a Timed Value with a given [Sanitizer], keeping its time capture.
 */
internal fun Sanitizer<Any?>.sanitizeModel(model: TimedValue): TimedValue {
    // The time capture is reused as is, so the sanitized value keeps the original timestamps.
    return TimedValue(sanitize(model.value), model.timeCapture)
}
