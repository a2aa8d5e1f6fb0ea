/*
 * Declares the mutable record of one captured network request: timing, URL and method, headers and
 * content types, body sizes, radio and carrier, GraphQL and gRPC names, errors, session, custom
 * attributes and W3C trace identifiers. Implementations decide through isValid whether a record is
 * usable.
 */
package com.instabug.apm.model

interface APMNetworkLog {
    var id: Long
    var startTime: Long?
    var url: String?
    var method: String?
    var responseCode: Int
    var requestHeaders: String?
    var responseHeaders: String?
    var requestContentType: String?
    var responseContentType: String?
    var totalDuration: Long
    var errorMessage: String?
    var requestBodySize: Long
    var responseBodySize: Long
    var radio: String?
    var carrier: String?
    var executedInBackground: Boolean
    var graphQlQueryName: String?
    var serverSideErrorMessage: String?
    var grpcMethodName: String?
    var clientErrorCode: Int
    var sessionId: String?

    /**
     * Represents whether this [APMNetworkLog] has been modified.
     */
    var isModified: Boolean
    var requestBody: String?
    var responseBody: String?
    var attributes: MutableMap<String, String>?
    var latencySpansJsonString: String?
    var externalTraceId: Long?
    var externalTraceStartTimestampMillis: Long?
    var isW3CTraceIdCaptured: Boolean?
    var generatedW3CPid: Long?
    var generatedW3CTimestampSeconds: Long?
    var fullyGeneratedW3CTraceId: String?
    var syncableGeneratedW3CTraceId: String?
    var syncableCapturedW3CTraceId: String?

    fun isValid(): Boolean
}
