/*
 * Holds one attribute key and value to insert for the flow with the given id.
 */
package com.instabug.apm.appflow.model

internal class AppFlowAttributeInsertionCacheModel(val flowId: Long, val key: String, val value: String)
