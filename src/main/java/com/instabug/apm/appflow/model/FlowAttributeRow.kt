/*
 * One attribute key and value that belongs to the flow with flowId.
 */
package com.instabug.apm.appflow.model

internal class FlowAttributeRow(
    val flowId: Long,
    val key: String,
    val value: String,
)
