package com.instabug.apm.networkinterception

import com.instabug.apm.di.InterceptorsServiceLocator
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.external_network_trace.W3CExternalNetworkTraceIdInfo
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory

/**
 * The [APMNetworkLog] an interceptor fills while a request runs, and the one the caches read rows
 * back into. The W3C factory is only needed by interceptors that inject a traceparent header.
 */
internal class APMNetworkLogWrapper @JvmOverloads constructor(
    private val externalTraceIdFactory: ParameterizedFactory<W3CExternalNetworkTraceIdInfo, String>? = null
) : APMNetworkLog {
    /**
     * -1 marks a log whose id has not been set.
     */
    override var id: Long = -1
    override var startTime: Long? = null
    override var url: String? = null
    override var method: String? = null
    override var responseCode: Int = 0
    override var requestHeaders: String? = null
    override var responseHeaders: String? = null
    override var requestContentType: String? = null
    override var responseContentType: String? = null
    override var totalDuration: Long = 0
    override var errorMessage: String? = null
    override var requestBodySize: Long = 0
    override var responseBodySize: Long = 0
    override var radio: String? = null
    override var carrier: String? = null
    override var executedInBackground: Boolean = false
    override var graphQlQueryName: String? = null
    override var serverSideErrorMessage: String? = null
    override var grpcMethodName: String? = null
    override var clientErrorCode: Int = 0
    override var sessionId: String? = null
    override var isModified: Boolean = false
    override var requestBody: String? = null
    override var responseBody: String? = null
    override var attributes: MutableMap<String, String>? = null
    override var latencySpansJsonString: String? = null
    override var externalTraceId: Long? = null
    override var externalTraceStartTimestampMillis: Long? = null
    /**
     * Within this class, the W3C fields below are set only by getInjectableHeader.
     */
    override var isW3CTraceIdCaptured: Boolean? = null
    override var generatedW3CPid: Long? = null
    override var generatedW3CTimestampSeconds: Long? = null
    override var fullyGeneratedW3CTraceId: String? = null
    override var syncableGeneratedW3CTraceId: String? = null
    override var syncableCapturedW3CTraceId: String? = null

    /**
     * A log can be stored once it names the request (url and method) and knows when it started.
     */
    override fun isValid(): Boolean = url != null && method != null && startTime != null

    /**
     * Asks the W3C factory about the request's traceparent header ([existingTraceParent] is its
     * current value, null when the request has none) and keeps the answer on this log. Returns the
     * headers to add to the request; null when nothing is to be added or W3C ids are off.
     */
    fun getInjectableHeader(existingTraceParent: String?): List<Pair<String, String>>? {
        // Without a factory, or when it returns null, the log is left unchanged and no header is
        // added.
        val info = externalTraceIdFactory?.create(existingTraceParent) ?: return null
        isW3CTraceIdCaptured = info.isCaptured
        generatedW3CPid = info.pid
        generatedW3CTimestampSeconds = info.timestampSeconds
        fullyGeneratedW3CTraceId = info.fullyGeneratedId
        syncableGeneratedW3CTraceId = info.syncableGeneratedTraceId
        syncableCapturedW3CTraceId = info.syncableCapturedTraceId
        return info.headers
    }

    /**
     * Records the failure (if any), then, on the network log thread, passes the log through the
     * interceptor's sanitizer chain and stores what is left of it. A log the chain drops, or one
     * that is not [isValid], is not stored.
     */
    fun insert(exception: Exception?, sanitizer: Sanitizer<APMNetworkLog>) {
        // Set on the calling thread before posting, so the sanitizer already sees the error on
        // this log.
        if (exception != null) errorMessage = exception.toString()
        InterceptorsServiceLocator.postNetworkLoggingTask {
            // Any failure while sanitizing or storing is reported as a non-fatal and does not
            // escape onto the network log thread.
            runCatching {
                val sanitizedLog = sanitizer.sanitize(this)
                // The sanitizer may return a different object; that object is the one checked and
                // stored.
                if (sanitizedLog == null || !sanitizedLog.isValid()) return@runCatching
                NetworkLogHandlerProvider().insertNetworkLog(sanitizedLog)
                // Checks this log's message, not the sanitized one, so the failure is still logged
                // when the sanitizer clears it.
                if (errorMessage != null) {
                    // The escaped \$error stays a literal placeholder rather than Kotlin
                    // interpolation; ErrorPlaceholderReplacer fills it from the exception and this
                    // log.
                    LoggerProvider().logSDKProtected(
                        ErrorPlaceholderReplacer(exception, this)(
                            "Request [${sanitizedLog.method}] ${sanitizedLog.url} has failed: \$error"
                        )
                    )
                }
            }.onFailure {
                IBGDiagnostics.reportNonFatal(it, "Error while storing network log: ${it.message}")
            }
        }
    }
}
