/*
 * Adds UI trace data to a session JSON object under the "uis" key. The nested object is created
 * only when the session has a positive total UI trace count or a non-empty trace list. It then
 * gets the dropped-count metrics and, if traces exist, the mapped array under "uil". Otherwise the
 * session JSON is left untouched.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionMapper
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapper
import org.json.JSONObject

internal class UiTraceSessionMapper(private val mapper: UiTraceMapper) : SessionMapper {

    override fun appendToSession(model: SessionCacheModel, sessionJsonObject: JSONObject) {

        val jsonArray = model.getUiTraces().takeIf { !it.isNullOrEmpty() }?.let { mapper.toJsonArray(it) }
        // Example: a total count of 3 with no stored traces still produces a "uis" object, holding
        // only the metrics.
        val jsonObject =
            if ((model.getUiTraceCounts()?.getUiTraceTotalCount() ?: 0) > 0 || jsonArray != null) JSONObject() else null

        jsonObject?.also {

            addSessionMetrics(it, model)

            jsonArray?.let { uiTraceArray ->
                jsonObject.put("uil", uiTraceArray)
            }
            sessionJsonObject.put("uis", jsonObject)
        }

    }


    private fun addSessionMetrics(metricsObject: JSONObject, model: SessionCacheModel) {
        addDeviceCounts(metricsObject, model)
        addWebViewCounts(metricsObject, model)
    }


    private fun addDeviceCounts(metricsObject: JSONObject, model: SessionCacheModel) {
        model.getUiTraceCounts()?.also {
            with(it) {
                // Counts of zero are skipped, so each key appears only when its count is nonzero.
                getUiTraceRequestLimitDroppedCount().takeIf { count -> count != 0 }?.let { requestLimitDroppedCount ->
                    metricsObject.put("dcrl", requestLimitDroppedCount)
                }
                // The store-limit count is derived from the number of stored traces, with 0 passed
                // when the list is null.
                getUiTraceStoreLimitDroppedCount(model.getUiTraces()?.size ?: 0).takeIf { count -> count != 0 }?.let { storeLimitDroppedCount ->
                    metricsObject.put("dcsl", storeLimitDroppedCount)
                }
            }

        }
    }

    private fun addWebViewCounts(metricsObject: JSONObject, model: SessionCacheModel) {
        model.getUiTraceCounts()?.also {
            with(it) {
                getWebViewRequestLimitDroppedCount().takeIf { count -> count != 0 }?.let { webViewRequestLimitDroppedCount ->
                    metricsObject.put("wv_dcrl", webViewRequestLimitDroppedCount)
                }
                // Same rule for web views, with the store-limit count derived from the session's
                // web view trace count.
                getWebViewStoreLimitDroppedCount(model.getWebViewTracesCount()).takeIf { count -> count != 0 }?.let { webViewStoreLimitDroppedCount ->
                    metricsObject.put("wv_dcsl", webViewStoreLimitDroppedCount)
                }
            }

        }
    }


}
