/*
 * Turns one flow attribute row into ContentValues whose flow_id, key and value columns take the
 * row's flowId, key and value.
 */
package com.instabug.apm.appflow.map

import android.content.ContentValues
import com.instabug.apm.appflow.model.FlowAttributeRow
import com.instabug.library.map.Mapper

internal class FlowAttributeRowMapper : Mapper<FlowAttributeRow, ContentValues> {
    override fun map(from: FlowAttributeRow): ContentValues =
        ContentValues().apply {
            put("flow_id", from.flowId)
            put("key", from.key)
            put("value", from.value)
        }
}
