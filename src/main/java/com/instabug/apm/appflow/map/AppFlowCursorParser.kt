/*
 * Rebuilds cached flows from a cursor in which each row pairs a flow's columns with at most one
 * attribute key and value. Consecutive rows that share a flow id collapse into one model. Each
 * row's attribute is added to that flow's map. The result is null when the cursor is null or has
 * no rows.
 */
package com.instabug.apm.appflow.map

import android.database.Cursor

import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.library.parse.Parser
import com.instabug.library.util.extenstions.getBoolean

internal class AppFlowCursorParser : Parser<Cursor?, List<AppFlowCacheModel>?> {

    override fun parse(source: Cursor?): List<AppFlowCacheModel>? {
        // A missing or empty cursor gives null rather than an empty list, so callers must handle
        // null.
        if (source == null || !source.moveToFirst()) return null

        val result = mutableListOf<AppFlowCacheModel>()
        // Starts at -1 so the first row, unless its id is -1, opens a new flow.
        var lastFlowId: Long = -1

        with(source) {
            val flowIdIndex = getColumnIndexOrThrow("id")
            val nameIndex = getColumnIndexOrThrow("name")
            val startStampIndex = getColumnIndexOrThrow("start_time_stamp_mu")
            val startTimeIndex = getColumnIndexOrThrow("start_time_mu")
            val endTimeIndex = getColumnIndexOrThrow("end_time_mu")
            val endReasonIndex = getColumnIndexOrThrow("end_reason")
            val isBgIndex = getColumnIndexOrThrow("is_background")
            val coreSessionIdIndex = getColumnIndexOrThrow("first_core_session_id")

            val keyIndex = getColumnIndexOrThrow("key")
            val valueIndex = getColumnIndexOrThrow("value")

            var attributes: HashMap<String, String>? = null

            do {
                val currentFlowId = getLong(flowIdIndex)
                // Only adjacent rows merge: ids 1, 1, 2, 1 give three models, and the last id-1
                // row starts a second model for flow 1.
                if (lastFlowId != currentFlowId) { // for detecting new app_flow row
                    lastFlowId = currentFlowId
                    // The model gets this same map instance, so attributes put from later rows of
                    // this flow still show up in it.
                    attributes = hashMapOf()

                    val name = getString(nameIndex)
                    val startStamp = getLong(startStampIndex)
                    val startTime = getLong(startTimeIndex)
                    val endTime = if (isNull(endTimeIndex)) null else getLong(endTimeIndex)
                    val endReason = getInt(endReasonIndex)
                    val isBg = getBoolean(isBgIndex)
                    val coreSessionId = getString(coreSessionIdIndex)

                    result.add(AppFlowCacheModel(
                            name = name,
                            startTimeStampMicro = startStamp,
                            startTimeMicro = startTime,
                            endTimeMicro = endTime,
                            endReason = endReason,
                            isBackground = isBg,
                            firstCoreSessionId = coreSessionId,
                            attributes = attributes
                    ))
                }

                val key = getString(keyIndex)
                // A row with a null key or value adds nothing, so a flow with no attributes still
                // yields one model with an empty map.
                if (key != null) {
                    val value = getString(valueIndex)
                    if (value != null) {
                        attributes?.put(key, value)
                    }
                }
            } while (moveToNext())
        }

        return result
    }
}
