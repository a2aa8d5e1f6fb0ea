/*
 * Because this is a fun interface, a lambda can implement it to write session model data into an
 * existing JSON object.
 */
package com.instabug.apm.networking.mapping.sessions

import com.instabug.apm.cache.model.SessionCacheModel
import org.json.JSONObject

internal fun interface SessionFeatureJsonFiller {
    fun addToJsonObject(model: SessionCacheModel, sessionJsonObject: JSONObject)
}
