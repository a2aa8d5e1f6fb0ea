/*
 * Adds trace headers to an outgoing URLConnection. The network log wrapper chooses the headers,
 * given any traceparent value already set on the request.
 */
package com.instabug.apm.networkinterception.utils

import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.library.diagnostics.IBGDiagnostics
import java.net.URLConnection

internal fun injectExternalNetworkTraceIdHeaderIfPossible(
    connection: URLConnection,
    networkLogWrapper: APMNetworkLogWrapper
) {
    // Any failure is reported to diagnostics as non-fatal and is not thrown, so the request goes
    // on without the extra headers.
    runCatching {

        val existingTraceId = connection.getRequestProperty("traceparent")
        val headers = networkLogWrapper.getInjectableHeader(existingTraceId)
        headers?.forEach { (k, v) ->
            connection.addRequestProperty(k, v)
        }
    }.onFailure {
        IBGDiagnostics.reportNonFatal(
            it,
            "UrlConnection Error occurred while injecting \"IBG-TRACE-ID\""
        )
    }
}
