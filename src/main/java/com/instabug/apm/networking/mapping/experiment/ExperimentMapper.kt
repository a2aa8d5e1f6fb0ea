/*
 * Builds the experiments JSON object from the experiment strings and optional session metadata,
 * and may return null.
 */
package com.instabug.apm.networking.mapping.experiment

import com.instabug.apm.cache.model.SessionMetaData
import org.json.JSONObject

internal interface ExperimentMapper {
    fun toJsonObject(experiments: List<String>?, metaData: SessionMetaData?): JSONObject?
}
