@file:JvmName("TimeCaptureBoundModelKt")

package com.instabug.apm.model

/**
 * This returns null when the model is null. Otherwise it returns a copy typed as non-null that
 * shares the same timeCapture, so the original capture time is kept.
 */
internal fun <T : Any> TimeCaptureBoundModel<T?>.takeIfModelNotNull(): TimeCaptureBoundModel<T>? {
    return model?.let {
        TimeCaptureBoundModel(it, timeCapture = this.timeCapture)
    }
}
