/*
 * Converts an APMNetworkLog into a NetworkLogSnapshot that carries only the URL and response code.
 * Headers and bodies are always passed as null, so a listener receiving this snapshot never sees
 * them.
 */
package com.instabug.apm.networkinterception.map

import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class ApmNetworkLogNetworkSnapshotMapper : Mapper<APMNetworkLog, NetworkLogSnapshot> {

    override fun map(from: APMNetworkLog): NetworkLogSnapshot {
        return NetworkLogSnapshot(
            url = from.url,
            requestHeaders = null,
            requestBody = null,
            responseHeaders = null,
            responseBody = null,
            responseCode = from.responseCode
        )
    }
}
