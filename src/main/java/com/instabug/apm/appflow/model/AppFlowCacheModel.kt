/*
 * Holds a flow read back from the cache and derives its duration from private start and end
 * microsecond times.
 */
package com.instabug.apm.appflow.model

internal class AppFlowCacheModel(
        val name: String,
        val startTimeStampMicro: Long,
        private val startTimeMicro: Long,
        private val endTimeMicro: Long?,
        val endReason: Int,
        val isBackground: Boolean,
        val firstCoreSessionId: String?,
        val attributes: Map<String, String>
) {
    /**
     * Null when the end is missing or earlier than the start; a start of 1000 and an end of 1500
     * give 500.
     */
    val durationMicro: Long?
        get() = endTimeMicro?.takeIf { it >= startTimeMicro }?.let { it - startTimeMicro }
}
