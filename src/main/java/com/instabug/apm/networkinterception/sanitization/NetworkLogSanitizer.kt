/*
 * Passes each APM network log to a network log listener as a snapshot. It then writes the URL of
 * the returned snapshot back into the same log.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.map.applySnapshot
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class NetworkLogSanitizer(
    private val networkLogListener: NetworkLogListener,
    private val mapper: Mapper<APMNetworkLog, NetworkLogSnapshot>,
    private val logger: InternalLogger,
) : Sanitizer<APMNetworkLog> {

    override fun sanitize(item: APMNetworkLog): APMNetworkLog? {
        // convert item to snapshot
        // do clients modifications
        val snapshot = networkLogListener.onNetworkLogCaptured(mapper.map(item))

        // A null snapshot from the listener yields null, so the log is dropped. Otherwise the
        // original item is changed and returned, not a copy.
        val sanitizedItem: APMNetworkLog? = snapshot?.let {
            val apmNetworkLog = item.applySnapshot(it)
            // a log whose URL was removed by the listener is dropped
            apmNetworkLog.takeIf { log -> log.url != null }.also { log ->
                if (log == null)
                    // Logged only when a returned snapshot has no URL. A null snapshot returns
                    // null without this error.
                    logger.e("Removing URL property from the network request is not allowed. Please contact support for more information.")
            }
        }

        return sanitizedItem
    }
}
