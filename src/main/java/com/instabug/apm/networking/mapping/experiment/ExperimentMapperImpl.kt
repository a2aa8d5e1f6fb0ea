/*
 * Builds the experiments JSON object. The list goes under "expl", and the dropped count from the
 * session metadata goes under "dxrl" only when it is positive. A null list returns null without
 * reading the metadata.
 */
package com.instabug.apm.networking.mapping.experiment

import com.instabug.apm.cache.model.SessionMetaData
import org.json.JSONArray
import org.json.JSONObject

internal class ExperimentMapperImpl :
    ExperimentMapper {
    override fun toJsonObject(experiments: List<String>?, metaData: SessionMetaData?): JSONObject? {
        return experiments?.let {
            val droppedExperimentsCount: Int = metaData?.getDroppedExperimentsCount(it.size) ?: 0
            // An empty list still produces an object when some experiments were dropped: for
            // example, 0 experiments and 3 dropped gives {"expl":[],"dxrl":3}.
            if (it.isNotEmpty() || droppedExperimentsCount > 0) {
                return JSONObject().apply {
                    put(
                        "expl",
                        JSONArray(it)
                    )
                    if (droppedExperimentsCount > 0) {
                        put("dxrl", droppedExperimentsCount)
                    }
                }
            }
            null
        }
    }
}
