/*
 * Turns a session's stored fragment spans and its span counters into compact JSON. toJsonObject
 * handles the empty case and writes the counters, and two private toJson overloads nest each
 * fragment with its events.
 */
package com.instabug.apm.networking.mapping.fragment_span

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.cache.model.FragmentSpansEventCacheModel
import com.instabug.apm.cache.model.SessionMetaData
import org.json.JSONArray
import org.json.JSONObject

internal class FragmentSpanMapperImpl : FragmentSpanMapper {

    /**
     * Builds {"fl": [fragments], "dcrl": request-limit drops, "dcsl": store-limit drops}; each
     * fragment is its name and its events as stages. Null when the session has no stored fragment
     * spans and its metadata counts none.
     */
    override fun toJsonObject(
        fragmentSpans: List<FragmentSpansCacheModel>?,
        metaData: SessionMetaData?
    ): JSONObject? {
        val storedCount = fragmentSpans?.size ?: 0
        val totalCount = metaData?.fragmentSpansTotalCount ?: 0
        // A negative total counts as none. With no stored spans but a total of 2, an object is
        // still built, holding only the drop counts above 0, which may be none.
        if (storedCount == 0 && totalCount <= 0) return null

        return JSONObject().apply {
            // A null or empty list leaves fl out rather than writing an empty array.
            fragmentSpans?.takeIf { it.isNotEmpty() }?.let { fragments ->
                put("fl", JSONArray(fragments.map { toJson(it) }))
            }
            metaData?.let {
                val droppedCountRequestLimit = it.fragmentSpansDroppedCount
                if (droppedCountRequestLimit > 0) put("dcrl", droppedCountRequestLimit)
                // The metadata works this out from storedCount, which is the number of fragments
                // listed under fl.
                val droppedCountStoreLimit = it.getFragmentSpansDroppedCountStoreLimit(storedCount)
                if (droppedCountStoreLimit > 0) put("dcsl", droppedCountStoreLimit)
            }
        }
    }

    /**
     * A fragment's stages keep the order of its events list.
     */
    private fun toJson(fragment: FragmentSpansCacheModel): JSONObject = JSONObject().apply {
        put("n", fragment.name)
        put("stgs", JSONArray(fragment.events.map { toJson(it) }))
    }

    /**
     * Event values are written as the model holds them, with no unit conversion here.
     */
    private fun toJson(event: FragmentSpansEventCacheModel): JSONObject = JSONObject().apply {
        put("n", event.name)
        put("st", event.startTime)
        put("dmus", event.duration)
    }
}
