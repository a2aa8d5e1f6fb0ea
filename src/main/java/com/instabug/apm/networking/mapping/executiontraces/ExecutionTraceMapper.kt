/*
 * Converts execution trace entries into a JSON array with one compact object per entry. map passes
 * the list to serializeStages, which returns null for a null or empty list. Otherwise
 * serializeStage builds each object from the entry's name, start time, duration, attributes and
 * background flag. getMapper returns a new instance on each call.
 */
package com.instabug.apm.networking.mapping.executiontraces

import com.instabug.apm.cache.model.ExecutionTraceEntry
import com.instabug.library.map.Mapper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a list of [ExecutionTraceEntry] to a [JSONArray].
 * @see map
 */
internal class ExecutionTraceMapper : Mapper<List<ExecutionTraceEntry>?, JSONArray?> {

    private fun serializeStage(stage: ExecutionTraceEntry): JSONObject {
        return JSONObject().apply {
            put("n", stage.name)
            put("st", stage.startTime)
            put("dmus", stage.duration)

            // The att key is left out when attributes are null or empty.
            stage.attributes
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    put("att", serializeAttributes(it))
                }

            put("bg", stage.executedInBackground)
        }
    }

    private fun serializeAttributes(attributes: Map<String, String>): JSONObject {
        val jsonObject = JSONObject()
        // Each attribute key and value is copied as a string into a nested object.
        for (key in attributes.keys) {
            jsonObject.put(key, attributes[key])
        }
        return jsonObject
    }

    private fun serializeStages(stages: List<ExecutionTraceEntry>?): JSONArray? {
        return stages
            ?.takeIf { it.isNotEmpty() }
            ?.map { serializeStage(it) }
            ?.let { JSONArray(it) }
    }

    override fun map(from: List<ExecutionTraceEntry>?): JSONArray? {
        return serializeStages(from)
    }

    companion object {
        @JvmStatic
        fun getMapper(): Mapper<List<ExecutionTraceEntry>?, JSONArray?> {
            return ExecutionTraceMapper()
        }
    }
}
