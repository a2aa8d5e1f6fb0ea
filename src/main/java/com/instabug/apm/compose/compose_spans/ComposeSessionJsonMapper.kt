/*
 * Adds a "cps" object with compose span limits and the mapped span list to an outgoing session
 * JSON. Nothing is added unless the session's limits exist and carry a positive compose limit.
 * Each limit key is written only when it is positive, and the list only when the mapper returns
 * non-null.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionMapper
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * maps compose spans to json object to send it with the session
 */
internal class ComposeSessionJsonMapper(
    private val mapper: Mapper<List<ComposeSpansCacheModel?>?, JSONArray?>
) : SessionMapper {
    override fun mapSession(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        val limits = model.limits?.takeIf {
            it.composeLimit > 0
        } ?: return // skip when no compose limit is set
        val composeObject = JSONObject()
        val spans: List<ComposeSpansCacheModel?>? = model.composeSpans
        val spansCount: Int = spans?.size ?: 0
        // A null span list counts as zero spans when the store limit is derived.
        val maxSpanCount = limits.storeLimitFor(spansCount).toInt()
        if (maxSpanCount > 0) {
            // compose span limit
            composeObject.put("dcsl", maxSpanCount)
        }
        val requestLimit = limits.requestLimit.toInt()
        if (requestLimit > 0) {
            // compose request limit
            composeObject.put("dcrl", requestLimit)
        }

        mapper.map(spans)?.let {
            composeObject.put("cl", it)
        }

        // This is written once the compose limit check passes, even if no key was added, giving an
        // empty object.
        sessionJsonObject.put("cps", composeObject)
    }
}
