/*
 * Adds a session's UI trace data to its JSON. addToJsonObject maps the cached UI traces to an
 * array and, when there is something to report, nests an object under "uis" that holds the array
 * under "uil" plus dropped-trace counters. fillDroppedCounts reads those counters from the session
 * metadata, writing the UI trace pair and then the web view trace pair. A counter is written only
 * when it is nonzero, so a missing key means zero.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapper
import org.json.JSONObject

internal class UiTraceSessionFeatureJsonFiller(
    private val mapper: UiTraceMapper
) : SessionFeatureJsonFiller {

    private fun fillDroppedCounts(jsonObject: JSONObject, sessionCacheModel: SessionCacheModel) {
        fillUiTracesDroppedCounts(jsonObject = jsonObject, sessionCacheModel = sessionCacheModel)
        fillWebViewTracesDroppedCounts(jsonObject = jsonObject, sessionCacheModel = sessionCacheModel)
    }

    /**
     * Both counters need session metadata, and nothing is written without it. The store-limit
     * count is computed by the metadata from the number of UI traces currently cached, and a null
     * list counts as 0.
     */
    private fun fillUiTracesDroppedCounts(jsonObject: JSONObject, sessionCacheModel: SessionCacheModel) {
        sessionCacheModel.sessionMetaData?.let {
            val droppedCountRequestLimit = it.uiTracesDroppedCount
            if (droppedCountRequestLimit != 0) {
                jsonObject.put("dcrl", droppedCountRequestLimit)
            }

            val currentUiTracesCount = sessionCacheModel.uiTraces?.size ?: 0
            val droppedCountStoreLimit = it.getUiTracesDroppedCountStoreLimit(currentUiTracesCount)
            if (droppedCountStoreLimit != 0) {
                jsonObject.put("dcsl", droppedCountStoreLimit)
            }
        }
    }

    /**
     * This follows the UI trace pattern, but the store-limit count is derived from the session's
     * webViewTraceTotalCount rather than from a list size.
     */
    private fun fillWebViewTracesDroppedCounts(jsonObject: JSONObject, sessionCacheModel: SessionCacheModel) {
        sessionCacheModel.sessionMetaData?.let {
            val webViewTracesDroppedCountRequestLimit = it.webViewTracesDroppedCountRequestLimit
            if (webViewTracesDroppedCountRequestLimit != 0) {
                jsonObject.put(
                    "wv_dcrl",
                    webViewTracesDroppedCountRequestLimit
                )
            }

            val currentWebViewTracesCount = sessionCacheModel.webViewTraceTotalCount
            val webViewTracesDroppedCountStoreLimit =
                it.getWebViewTracesDroppedCountStoreLimit(currentWebViewTracesCount)
            if (webViewTracesDroppedCountStoreLimit != 0) {
                jsonObject.put(
                    "wv_dcsl",
                    webViewTracesDroppedCountStoreLimit
                )
            }
        }
    }

    /**
     * ui trace json mapper
     *
     * @param sessionJsonObject json object parameter
     */
    override fun addToJsonObject(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        // A null or empty trace list yields a null array, so no "uil" key is written.
        val uiJsonArray = model
            .uiTraces
            ?.takeUnless {
                it.isEmpty()
            }?.let {
                mapper.toJsonArray(
                    it
                )
            }

        val sessionMetaData = model.sessionMetaData
        val uiTracesTotalCount = sessionMetaData?.uiTracesTotalCount ?: 0

        // The block is written when the metadata reports any traces, even if none are cached. For
        // example, a total of 5 with an empty list gives "uis" with only the dropped counts.
        if (uiTracesTotalCount > 0 || uiJsonArray != null) {
            val uiTracesJsonObject = JSONObject().also { jTraces ->
                fillDroppedCounts(jTraces, model)
                uiJsonArray?.let {
                    jTraces.put("uil", it)
                }
            }
            sessionJsonObject.put("uis", uiTracesJsonObject)
        }
    }

}
