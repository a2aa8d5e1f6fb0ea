/*
 * Holds one attribute key and value tagged with a flow name.
 */
package com.instabug.apm.appflow.model

data class AppFlowAttribute(val name: String?, val key: String?, val value: String?)
