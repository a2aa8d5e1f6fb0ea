package com.instabug.apm.model

/**
 * Represents an Empty event time metric.
 *
 */
internal class EmptyTimeMetric : EventTimeMetricCapture() {

    /**
     * Every reading is zero, so any span computed from two instances of this class is also zero.
     */
    override fun getNanoTime(): Long = 0L

    override fun getMicroTime(): Long = 0L

    override fun getTimeStampMillis(): Long = 0L

    override fun getTimeStampMicro(): Long = 0L

    companion object
}
