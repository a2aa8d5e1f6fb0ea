package com.instabug.apm.networkinterception.external_network_trace

/**
 * Holds one generated pid, its timestamp in seconds and the trace-parent string built from them.
 */
internal data class W3CFormatDetails(
    val pid: Long,
    val timestampSeconds: Long,
    val traceFormat: String
)
