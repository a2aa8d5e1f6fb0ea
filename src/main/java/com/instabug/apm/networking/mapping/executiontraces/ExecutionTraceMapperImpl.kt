/*
 * Turns a list of cached execution traces into a JSON array holding one object per trace. A null
 * or empty list yields null rather than an empty array.
 */
package com.instabug.apm.networking.mapping.executiontraces

import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

class ExecutionTraceMapperImpl : Mapper<List<ExecutionTraceCacheModel>, JSONArray> {
    private fun map(trace: ExecutionTraceCacheModel): JSONObject = JSONObject().apply {
        put("n", trace.name)
        put("st", trace.startTime)
        put("dmus", trace.duration)
        // Attributes are written only when the map is non-null and non-empty, so an empty map
        // leaves out the "att" key entirely.
        trace.attrs?.ifEmpty { null }?.let { put("att", it.toJsonObject()) }
        put("bg", trace.startedInBackground())
    }

    private fun Map<String, String>.toJsonObject(): JSONObject = JSONObject().apply {
        forEach { put(it.key, it.value) }
    }

    override fun map(from: List<ExecutionTraceCacheModel>?): JSONArray? = from?.ifEmpty { null }?.let { traces ->
        JSONArray(traces.map { trace -> map(trace) })
    }

    companion object {
        @JvmStatic
        fun create(): Mapper<List<ExecutionTraceCacheModel>, JSONArray> = ExecutionTraceMapperImpl()
    }
}
