/*
 * Turns successive frame timestamps into durations of frames counted as dropped.
 */
package com.instabug.apm.uitrace.uihangs

internal interface FrameDropsCalculator {
    fun calculateFrameDuration(frameTimeNanos: Long, smallDropThreshold: Float): Long?
    fun reset()
}
