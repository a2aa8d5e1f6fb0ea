/*
 * Captures the monotonic nanosecond clock and the wall-clock millisecond time once, at
 * construction. The micro and millisecond getters derive from these readings and can be
 * overridden. Durations always subtract the private captured nanoseconds, so a subclass that
 * overrides the getters still measures real elapsed time.
 */
package com.instabug.apm.model

import java.util.concurrent.TimeUnit

open class EventTimeMetricCapture {
    private val capturedNanoTime = System.nanoTime()

    open val nanoTime: Long
        get() = capturedNanoTime

    open val microTime: Long
        get() = nanoTime / 1000

    open val timeStampMillis = System.currentTimeMillis()

    open val timeStampMicro: Long
        get() = timeStampMillis * 1000

    /**
     * Conversion truncates, so captures 2,500,000 ns apart give 2; a later other gives a negative
     * result.
     */
    fun getDurationMillisStartingFrom(other: EventTimeMetricCapture): Long =
        TimeUnit.NANOSECONDS.toMillis(getDurationNanoFrom(other))

    fun getDurationMicroStartingFrom(other: EventTimeMetricCapture): Long =
        TimeUnit.NANOSECONDS.toMicros(getDurationNanoFrom(other))

    // Uses the captured values directly, not the overridable getters.
    fun getDurationNanoFrom(other: EventTimeMetricCapture): Long {
        return (this.capturedNanoTime - other.capturedNanoTime)
    }
}
