/*
 * Lets the app's NetworkLogListener inspect and rewrite a captured log. The log is mapped to a
 * snapshot and passed to the listener. If the listener returns null, sanitize returns null.
 * Otherwise only the snapshot's URL is copied back onto the same log instance.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.map.applyFromSnapshot
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class UserDefinedSanitizer(
    private val networkLogListener: NetworkLogListener,
    private val mapper: Mapper<APMNetworkLog, NetworkLogSnapshot>,
    private val logger: Logger,
) : Sanitizer<APMNetworkLog> {

    override fun sanitize(item: APMNetworkLog): APMNetworkLog? {
        val sanitizedNetworkLogSnapshot = networkLogListener.onNetworkLogCaptured(mapper.map(item))
        if (sanitizedNetworkLogSnapshot == null) return null

        val sanitizedLog = item.applyFromSnapshot(sanitizedNetworkLogSnapshot)
        // A snapshot whose URL came back null counts as invalid. An SDK error is logged and null
        // is returned instead of a log with no URL.
        if (sanitizedLog.url != null) return sanitizedLog

        // stop the request if url is null
        logger.logSDKError("Removing URL property from the network request is not allowed. Please contact support for more information.")
        return null
    }
}
