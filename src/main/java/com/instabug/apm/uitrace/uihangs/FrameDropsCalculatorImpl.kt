/*
 * Keeps the previous frame time and reports the gap to the current one in microseconds, but only
 * when that gap is above the threshold.
 */
package com.instabug.apm.uitrace.uihangs

import java.util.concurrent.TimeUnit

internal class FrameDropsCalculatorImpl:
     FrameDropsCalculator {

    /**
     * -1 marks no previous frame, and so does any value that is not positive.
     */
    private var lastFrameRenderingTimeNanos: Long = -1L

    override fun reset() {
        lastFrameRenderingTimeNanos = -1L
    }

    /**
     * The first call after reset returns null. Later: last 16,000,000 ns, now 33,000,000 ns gives
     * 17,000 µs, which a threshold of 16,000 passes. The threshold is compared directly with
     * microseconds, and the time is stored even when null is returned.
     */
    override fun calculateFrameDuration(frameTimeNanos: Long, smallDropThreshold: Float) =
        TimeUnit.NANOSECONDS.toMicros(frameTimeNanos - lastFrameRenderingTimeNanos).takeIf {
                lastFrameRenderingTimeNanos > 0
        }.takeIf {
            it?.let { frameRenderingDurationMicros ->
                frameRenderingDurationMicros > smallDropThreshold
            } ?: false
        }.also {
            lastFrameRenderingTimeNanos = frameTimeNanos
        }
}
