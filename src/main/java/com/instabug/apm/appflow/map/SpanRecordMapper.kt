/*
 * Turns a SpanRecord into ContentValues for a flow row, copying name, both start times, launch and
 * session ids and the background flag; end time, end reason and attributes are not set here.
 */
package com.instabug.apm.appflow.map

import android.content.ContentValues
import com.instabug.apm.appflow.model.SpanRecord
import com.instabug.library.map.Mapper

internal class SpanRecordMapper : Mapper<SpanRecord, ContentValues> {
    override fun map(from: SpanRecord): ContentValues =
        ContentValues().apply {
            put("name", from.name)
            put("start_time_stamp_mu", from.startTimeStampMu)
            put("start_time_mu", from.startTimeMu)
            put("app_launch_id", from.appLaunchId)
            put("apm_session_id", from.apmSessionId)
            put("first_core_session_id", from.firstCoreSessionId)
            put("is_background", from.isBackground)
        }
}
