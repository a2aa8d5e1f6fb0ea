/*
 * Turns one flow attribute into a ContentValues row of flow id, key and value, ready for a
 * database insert.
 */
package com.instabug.apm.appflow.map

import android.content.ContentValues

import com.instabug.apm.appflow.model.AppFlowAttributeInsertionCacheModel
import com.instabug.library.map.Mapper

internal class AppFlowAttributeContentValuesMapper : Mapper<AppFlowAttributeInsertionCacheModel, ContentValues> {
    override fun map(from: AppFlowAttributeInsertionCacheModel): ContentValues {
        return ContentValues().apply {
            put("flow_id", from.flowId)
            put("key", from.key)
            put("value", from.value)
        }
    }
}
