/*
 * Converts APM network logs to snapshots and applies snapshots back, parsing the stored JSON
 * header strings into maps.
 */
package com.instabug.apm.networkinterception.map

import com.instabug.apm.logger.APMLogger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.util.extenstions.toMap
import org.json.JSONObject

/**
 * Copies back only the snapshot's URL. It changes this log in place, flags it modified and ignores
 * the other snapshot fields.
 */
internal fun APMNetworkLog.applySnapshot(snapshot: NetworkLogSnapshot): APMNetworkLog {
    url = snapshot.url
    isModified = true

    return this
}


internal fun APMNetworkLog.toSnapshot(): NetworkLogSnapshot {
    return NetworkLogSnapshot(
        url,
        requestHeaders?.let { parseHeaders(it, "Error while getting request headers")},
        requestBody,
        responseHeaders?.let { parseHeaders(it, "Error while getting response headers") },
        responseBody,
        responseCode,
    )
}

/**
 * Returns null and logs the message at info level when the string is not a valid JSON object.
 */
private fun parseHeaders(json: String, errorMessage: String): Map<String, Any?>? {
    return runCatching { JSONObject(json).toMap() }
        .onFailure { APMLogger.i("$errorMessage: ${it.message}") }
        .getOrNull()
}
