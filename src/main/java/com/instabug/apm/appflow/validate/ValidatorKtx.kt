/*
 * Validates a time-bound model by checking only its wrapped value.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.sanitization.Validator

internal fun <T> Validator<T>.isBoundModelValid(model: TimeCaptureBoundModel<T>) =
    isValid(model.model)
