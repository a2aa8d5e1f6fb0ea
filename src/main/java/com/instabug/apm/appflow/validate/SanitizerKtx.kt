/*
 * Sanitizes only the wrapped model and reuses the same time capture, so the result may hold null.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.sanitization.Sanitizer

internal fun <T> Sanitizer<T>.sanitizeBoundModel(model: TimeCaptureBoundModel<T>): TimeCaptureBoundModel<T?> =
    TimeCaptureBoundModel(sanitize(model.model), model.timeCapture)
