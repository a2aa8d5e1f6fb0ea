/*
 * Flattens a cache model and its session id into ContentValues, keyed by the same column names the
 * cursor parser reads back.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import android.content.ContentValues

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.library.map.Mapper

internal class SpansCacheContentValueMapper : Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues> {
    override fun map(from: Pair<ComposeSpansCacheModel, String>): ContentValues {
        val (spanCacheModel, sessionId) = from
        val contentValues = ContentValues()

        contentValues.put("composable_name", spanCacheModel.name)
        contentValues.put("spans", spanCacheModel.spansJsonString)
        contentValues.put("session_id", sessionId)
        // The boolean is stored as 1 or 0 to match the parser, which treats only 1 as true.
        contentValues.put("show_as_screen", if (spanCacheModel.shouldShowAsScreen) 1 else 0)
        contentValues.put("start_timestamp_micros", spanCacheModel.startTimestampMicros)
        contentValues.put("duration_micros", spanCacheModel.durationMicros)

        return contentValues
    }
}
