/*
 * Writes a session's execution traces and app flows under a "ts" JSON object together with two
 * drop counters. Nothing is written when the model has no limits, or when the app-flow count plus
 * both maximums is not positive. The two mapped arrays are combined into "tl", which is left out
 * when the result is null or empty. Each counter key is written only with a positive value.
 */
package com.instabug.apm.appflow

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.cache.model.SessionLimitsModel
import com.instabug.apm.networking.mapping.sessions.SessionMapper
import com.instabug.library.map.Mapper
import com.instabug.library.util.extenstions.plus
import org.json.JSONArray
import org.json.JSONObject

internal class SessionJsonMapper(
    private val appFlowMapper: Mapper<Any?, Any?>,
    private val executionTraceMapper: Mapper<Any?, Any?>,
) : SessionMapper {
    override fun writeSessionJson(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        val limits = model.sessionLimits ?: return
        val sessionsCount = model.sessions?.size ?: 0

        if (!limits.hasSessionData(sessionsCount)) {
            return
        }

        // Each helper subtracts the list size, passed as a parameter, from its maximum and then
        // uses the limits' stored count field as the second number; a non-positive maximum gives
        // (0, 0).
        val execTraces = limits.remainingExecutionTraces(model.executionTraces?.size ?: 0)

        val appflows = limits.remainingSessions(sessionsCount)

        // Each mapper's output is cast to a nullable JSONArray before the two are combined by the
        // imported plus extension.
        val jsonArray = writeExecTracesAndAppFlows(
            executionsTracesArray = executionTraceMapper.map(
                model.executionTraces
            ) as JSONArray?,
            appflowsArray = appFlowMapper.map(model.sessions) as JSONArray?
        )

        sessionJsonObject.put(
            "ts",
            JSONObject().apply {
                // Each counter adds the matching halves of both pairs: traces (4, 2) and flows (0,
                // 0) write dcsl 4 and dcrl 2.
                putIfPositive("dcsl", execTraces.first + appflows.first)
                putIfPositive("dcrl", execTraces.second + appflows.second)

                jsonArray?.takeIf { arr ->
                    arr.length() > 0
                }?.let { arr ->
                    put("tl", arr)
                }
            }
        )
    }

    private fun SessionLimitsModel.hasSessionData(sessionsCount: Int) =
        sessionsCount + maxSessions + maxExecutionTraces > 0

    // Pair of (dropped by storage limit, dropped by request limit) for execution traces
    private fun SessionLimitsModel.remainingExecutionTraces(executionTracesCount: Int) =
        ifPositive(
            getter = { maxExecutionTraces },
            transformer = { max -> max - executionTracesCount },
        ).count(this.executionTracesCount) { remaining, dropped ->
            remaining - dropped
        }

    // Pair of (dropped by storage limit, dropped by request limit) for app flows
    private fun SessionLimitsModel.remainingSessions(sessionsCount: Int) =
        ifPositive(
            getter = { maxSessions },
            transformer = { max -> max - sessionsCount },
        ).count(this.sessionsCount) { remaining, dropped ->
            remaining - dropped
        }

    /**
     * Returns (receiver minus value, value) only when the receiver is positive and at least value,
     * otherwise (0, 0). For example, a maximum of 10 with 4 traces gives 6, and a stored count of
     * 2 then yields (4, 2).
     */
    private inline fun Int?.count(value: Int, transformerBlock: (Int, Int) -> Int): Pair<Int, Int> {
        val counts = this?.takeIf {
            it > 0 && it >= value
        }?.let {
            transformerBlock(it, value) to value
        }

        return counts ?: 0 to 0
    }

    private fun writeExecTracesAndAppFlows(
        executionsTracesArray: JSONArray?,
        appflowsArray: JSONArray?,
    ): JSONArray? = executionsTracesArray.plus(appflowsArray)

    private fun JSONObject.putIfPositive(key: String, number: Int) {
        if (number > 0) put(key, number)
    }

    private inline fun SessionLimitsModel.ifPositive(
        getter: SessionLimitsModel.() -> Int,
        transformer: (Int) -> Int,
    ): Int? = getter().takeIf {
        it > 0
    }?.let(transformer)
}
