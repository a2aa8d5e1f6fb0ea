/*
 * Converts an APMNetworkLog into a NetworkTrace by copying its fields one for one into a
 * NetworkTraceBuilder. The mapper holds no state, so a single instance can map any number of logs.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.model.NetworkTrace
import com.instabug.apm.model.NetworkTraceBuilder
import com.instabug.library.map.Mapper

internal class NetworkTraceMapper : Mapper<APMNetworkLog, NetworkTrace> {
    override fun map(from: APMNetworkLog): NetworkTrace {
        // Every field is handed to the builder unchanged, with no conversion or defaulting here. A
        // fresh builder is made on each call, so separate mappings never share builder state.
        return NetworkTraceBuilder()
            .setCarrier(from.carrier)
            .setErrorMessage(from.errorMessage)
            .setMethod(from.method)
            .setRadio(from.radio)
            .setRequestBody(from.requestBody)
            .setRequestBodySize(from.requestBodySize)
            .setRequestContentType(from.requestContentType)
            .setRequestHeaders(from.requestHeaders)
            .setResponseBody(from.responseBody)
            .setResponseBodySize(from.responseBodySize)
            .setResponseContentType(from.responseContentType)
            .setResponseHeaders(from.responseHeaders)
            .setResponseCode(from.responseCode)
            .setStartTime(from.startTime)
            .setUrl(from.url)
            .setTotalDuration(from.totalDuration)
            .build()
    }
}
