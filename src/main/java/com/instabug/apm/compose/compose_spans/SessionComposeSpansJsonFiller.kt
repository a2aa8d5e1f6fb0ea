/*
 * Serializes a session's compose spans into its JSON payload under a "cps" object. Whether the
 * object is written at all depends on the session metadata's total span count. The spans
 * themselves come from the cache model, having been placed there earlier by a session model
 * filler. The injected mapper turns that list into a JSON array.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.library.map.Mapper

import org.json.JSONArray
import org.json.JSONObject

internal class SessionComposeSpansJsonFiller(
    private val mapper: Mapper<List<ComposeSpansCacheModel>?, JSONArray?>
) : SessionFeatureJsonFiller {

    /**
     * Adds a "cps" object holding the dropped counts ("dcsl", "dcrl")
     * and the mapped spans list ("cl") when the session has compose spans.
     */
    override fun addToJsonObject(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        // With no metadata or a total count of zero, no "cps" key is written.
        model.sessionMetaData?.takeIf {
            it.composeSpansTotalCount > 0
        }?.let { sessionMetaData ->
            val spansObject = JSONObject()
            val composeSpans = model.composeSpans

            // The metadata derives the store-limit dropped count from how many spans were loaded;
            // a null list counts as 0. A null or non-positive result leaves "dcsl" out.
            sessionMetaData.getComposeSpansDroppedCountStoreLimit(
                composeSpans?.size ?: 0
            )?.takeIf { it > 0 }?.let {
                spansObject.put("dcsl", it)
            }
            sessionMetaData.composeSpansDroppedCountRequestLimit?.takeIf { it > 0 }?.let {
                spansObject.put("dcrl", it)
            }
            // When the mapper returns null, "cl" is left out, but "cps" is still written, possibly
            // as an empty object.
            mapper.map(composeSpans)?.let {
                spansObject.put("cl", it)
            }

            sessionJsonObject.put("cps", spansObject)
        }
    }
}
