/*
 * Moves data between APMNetworkLog and NetworkLogSnapshot. toSnapshot copies the URL, bodies and
 * response code, and parses the headers out of JSON. applyFromSnapshot writes back only the URL
 * and flags the log as modified.
 */
package com.instabug.apm.networkinterception.map

import com.instabug.apm.logger.APMLogger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.util.extenstions.toMap
import org.json.JSONObject

internal fun APMNetworkLog.applyFromSnapshot(snapshot: NetworkLogSnapshot) = apply {
    url = snapshot.url
    isModified = true
}

internal val APMNetworkLog.toSnapshot: NetworkLogSnapshot
    get() = NetworkLogSnapshot(
        url = url,
        requestHeaders = requestHeaders?.toMap("Error while getting request headers"),
        requestBody = requestBody,
        responseHeaders = responseHeaders?.toMap("Error while getting response headers"),
        responseBody = responseBody,
        responseCode = responseCode
    )

/**
 * Parses a JSON object string into a map. On a parse error it logs the given message at info level
 * and returns null, so a malformed header string yields null headers.
 */
private fun String.toMap(errorMessage: String) =
    runCatching { JSONObject(this).toMap() }
        .onFailure {
            APMLogger.i("$errorMessage: ${it.message}")
        }
        .getOrNull()
