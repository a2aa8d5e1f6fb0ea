/*
 * Turns fragment span cache models and the session metadata into one JSON object, or returns null.
 */
package com.instabug.apm.networking.mapping.fragment_span

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.cache.model.SessionMetaData
import org.json.JSONObject

internal interface FragmentSpanMapper {
    fun toJsonObject(fragmentSpans: List<FragmentSpansCacheModel>?, metaData: SessionMetaData?): JSONObject?
}
