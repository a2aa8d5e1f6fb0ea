package com.instabug.apm.model

/**
 * Represents an Empty event time metric.
 *
 */
internal class EmptyTimeMetric : EventTimeMetricCapture() {

    /**
     * Every reading is zero, while the duration methods inherited from the base class still use the
     * real captured nanoTime.
     */
    override val nanoTime: Long get() = 0L

    override val microTime: Long get() = 0L

    override val timeStampMillis: Long get() = 0L

    override val timeStampMicro: Long get() = 0L
}
