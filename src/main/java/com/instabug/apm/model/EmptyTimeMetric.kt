package com.instabug.apm.model

/**
 * Represents an Empty event time metric.
 *
 */
internal class EmptyTimeMetric : EventTimeMetricCapture() {

    /**
     * Every reading is zero, so any span computed from two instances of this class is also zero.
     */
    override val nanoTime: Long get() = 0L

    override val microTime: Long get() = 0L

    override val timeStampMillis: Long get() = 0L

    override val timeStampMicro: Long get() = 0L

    companion object
}
