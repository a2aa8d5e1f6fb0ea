package com.instabug.apm.appflow.validate

import com.instabug.apm.model.TimedValue
import com.instabug.apm.sanitization.Validator

/**
 * Validate a Timed Value with a given [Validator].
 * @return true if the model is valid, false otherwise.
 */
internal fun Validator<Any?>.isModelValid(model: TimedValue): Boolean {
    // Only the value is checked; the time capture plays no part.
    return validate(model.value)
}
