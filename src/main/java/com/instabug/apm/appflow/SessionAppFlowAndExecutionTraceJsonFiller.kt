package com.instabug.apm.appflow

import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.cache.model.SessionMetaData
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.library.map.Mapper
import com.instabug.library.util.extenstions.plus
import org.json.JSONArray
import org.json.JSONObject

internal class SessionAppFlowAndExecutionTraceJsonFiller(
    private val appFlowMapper: Mapper<List<AppFlowCacheModel>?, JSONArray?>,
    private val executionTraceMapper: Mapper<List<ExecutionTraceCacheModel>, JSONArray>
) : SessionFeatureJsonFiller {

    override fun addToJsonObject(
        model: SessionCacheModel,
        sessionJsonObject: JSONObject
    ) {
        // Sessions without metadata or without any flows or traces get no "ts" object at all.
        val sessionMetaData = model.sessionMetaData ?: return
        val cachedAppFlowsSize = model.appFlows?.size ?: 0
        if (!sessionMetaData.hasAppFlowsOrExecutionTraces(cachedAppFlowsSize)) return
        // Total recorded minus what is attached gives all drops; example: total 10, 6 attached
        // gives 4.
        val executionTraceDropCount = sessionMetaData.executionTracesTotalCount
            .takeIf { it > 0 }?.let { it - (model.executionTraces?.size ?: 0) } ?: 0
        val (executionTraceDroppedSize, executionTraceDroppedCountRequestLimit) = sessionMetaData
            .takeIf {
                // The drops beyond the request-limit count go to "dcsl" and the request-limit
                // drops to "dcrl"; example: 4 dropped with 3 by request limit gives 1 and 3. If
                // request-limit drops exceed the total, both are reported as zero.
                executionTraceDropCount > 0 &&
                        executionTraceDropCount >= it.executionTracesDroppedCount
            }?.let {
                (executionTraceDropCount - it.executionTracesDroppedCount) to it.executionTracesDroppedCount
            } ?: (0 to 0)
        // Same split as for execution traces, using the counts filled in by the session model
        // filler.
        val appFlowDropCount = sessionMetaData.appFlowTotalCount
            .takeIf { it > 0 }?.let { it - (model.appFlows?.size ?: 0) } ?: 0
        val (appFlowDroppedSize, appFlowDroppedCountRequestLimit) = sessionMetaData
            .takeIf {
                appFlowDropCount > 0 &&
                        appFlowDropCount >= it.appFlowDroppedCountRequestLimit
            }?.let {
                (appFlowDropCount - it.appFlowDroppedCountRequestLimit) to it.appFlowDroppedCountRequestLimit
            } ?: (0 to 0)

        // Execution traces come first in the timeline, followed by app flows.
        val timeLineJsonArray =
            executionTraceMapper.map(model.executionTraces) + appFlowMapper.map(model.appFlows)

        sessionJsonObject.put(
            "ts", JSONObject().apply {
                val droppedCount = executionTraceDroppedSize + appFlowDroppedSize
                // Zero counts and an empty timeline are left out, so "ts" may be an empty object.
                if (droppedCount > 0) {
                    put("dcsl", droppedCount)
                }
                val droppedRequestLimitCount =
                    executionTraceDroppedCountRequestLimit + appFlowDroppedCountRequestLimit
                if (droppedRequestLimitCount > 0) {
                    put("dcrl", droppedRequestLimitCount)
                }
                if (timeLineJsonArray != null && timeLineJsonArray.length() > 0) {
                    put("tl", timeLineJsonArray)
                }
            }
        )
    }

    /**
     * This function checks whether there are any AppFlows or Execution Traces associated with the current session.
     * It helps determine if any relevant data has been accumulated during the session.
     *
     * - `cachedAppFlowsSize`: Represents the number of AppFlows currently cached in the session model.
     * - `appFlowTotalCount`: The total number of AppFlows that occurred during the session based on session metadata.
     * - `executionTracesTotalCount`: The total number of Execution Traces that were recorded during the session based on session metadata.
     *
     * @param cachedAppFlowsSize The number of AppFlows currently stored in the session cache model.
     * @return `true` if there are any AppFlows or Execution Traces for the session, otherwise `false`.
     */
    private fun SessionMetaData.hasAppFlowsOrExecutionTraces(cachedAppFlowsSize: Int): Boolean {
        return (cachedAppFlowsSize + appFlowTotalCount + executionTracesTotalCount) > 0
    }
}
