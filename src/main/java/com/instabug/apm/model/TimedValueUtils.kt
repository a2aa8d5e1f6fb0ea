/*
 * Returns a copy sharing the same time capture, or null when the value is null.
 */
package com.instabug.apm.model

internal fun TimedValue.copyIfValuePresent(): TimedValue? {
    return value?.let {
        TimedValue(value = value, timeCapture = timeCapture)
    }
}
