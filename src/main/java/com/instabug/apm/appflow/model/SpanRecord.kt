/*
 * Start data for one flow, which SpanRecordMapper turns into column values for storage.
 */
package com.instabug.apm.appflow.model

internal class SpanRecord(
    val name: String,
    val startTimeStampMu: Long,
    val startTimeMu: Long,
    val appLaunchId: String,
    val apmSessionId: String?,
    val firstCoreSessionId: String?,
    val isBackground: Boolean,
)
