package com.instabug.apm.appflow.model

/**
 * An app flow with its timing, end reason and attributes.
 */
class AppFlowSpan(
    val name: String,
    val startTimeStampMu: Long,
    val startTimeMu: Long,
    val endTimeMu: Long?,
    val endReason: Int,
    val isBackground: Boolean,
    val firstCoreSessionId: String?,
    val attributes: Map<String, String>,
) {

    /**
     * Null while the span is open or when the end precedes the start; e.g. start 1000, end 4500
     * gives 3500.
     */
    val duration: Long?
        get() = endTimeMu
            ?.takeIf { it >= startTimeMu }
            ?.run { this - startTimeMu }
}
