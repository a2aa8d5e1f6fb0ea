/*
 * Holds the start data of a new flow until it is turned into a database row.
 */
package com.instabug.apm.appflow.model

internal class AppFlowInsertionCacheModel(
        val name: String,
        val timeStampMicro: Long,
        val timeMicro: Long,
        val appLaunchId: String,
        val apmSessionId: String?,
        val coreSessionId: String?,
        val isBackground: Boolean
)
