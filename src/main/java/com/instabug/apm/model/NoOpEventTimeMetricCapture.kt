/*
 * Reports zero for every exposed time reading, while duration methods still use the real
 * construction-time capture.
 */
package com.instabug.apm.model

class NoOpEventTimeMetricCapture : EventTimeMetricCapture() {
    override val nanoTime: Long
        get() = 0
    override val microTime: Long
        get() = 0
    override val timeStampMillis: Long
        get() = 0
    override val timeStampMicro: Long
        get() = 0

    companion object
}
