package com.instabug.apm.networkinterception.utils

import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.library.diagnostics.IBGDiagnostics
import java.net.URLConnection

internal object TraceHeaderInjector {

    /**
     * Injects the headers provided by the network log wrapper for the connection's
     * current traceparent value into the connection's request properties.
     *
     * @param connection apm network connection
     */
    @JvmStatic
    fun injectTraceHeader(
        connection: URLConnection,
        networkLogWrapper: APMNetworkLogWrapper
    ) {
        // Any failure while reading or adding headers is reported as a non-fatal and swallowed, so
        // the request still proceeds without the extra headers.
        kotlin.runCatching {
            // A null result means nothing is injected; each returned pair is added, not set, so
            // existing values for the same key are kept.
            networkLogWrapper.getInjectableHeader(
                connection.getRequestProperty("traceparent")
            )?.let { headersToAdd ->
                headersToAdd.forEach { (key, value) ->
                    connection.addRequestProperty(key, value)
                }
            }
        }.onFailure { throwable ->
            IBGDiagnostics.reportNonFatal(
                throwable,
                "UrlConnection Error occurred while injecting \"IBG-TRACE-ID\""
            )
        }
    }
}
