/*
 * Immutable set of three flags for W3C external trace id availability and whether generated or
 * captured headers are attached.
 */
package com.instabug.apm.configuration.cp

data class APMFeaturesAvailability(
    val isW3CExternalTraceIdAvailable: Boolean,
    val shouldAttachGeneratedHeader: Boolean,
    val shouldAttachCapturedHeader: Boolean
)
