// Stand-in for the core SDK (com.instabug.library), which can't be had: what a user's network log listener sees of a request.
package com.instabug.library.logging.listeners.networklogs

data class NetworkLogSnapshot(
    val url: String?,
    val requestHeaders: Map<String, Any?>?,
    val requestBody: String?,
    val responseHeaders: Map<String, Any?>?,
    val responseBody: String?,
    val responseCode: Int,
)
