/*
 * Vital keys that the vitals JSON mapper keeps; it drops all others.
 */
package com.instabug.apm.webview.webview_trace.model

internal val vitalEvents = arrayOf(
    "lcp_mus",
    "cls",
    "fid_mus",
)
