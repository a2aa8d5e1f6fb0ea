/*
 * Reads every row of a spans cache query into ComposeSpansCacheModel objects. It looks up each
 * column index once by name, then walks the cursor from its first row to its last.
 */
package com.instabug.apm.compose.compose_spans.model

import android.database.Cursor

import com.instabug.library.parse.Parser

internal class SpansCacheModelCursorParser : Parser<Cursor, List<ComposeSpansCacheModel>> {
    override fun parse(source: Cursor?): List<ComposeSpansCacheModel>? {
        // A null cursor or one with no rows yields null rather than an empty list.
        if (source == null || !source.moveToFirst()) return null

        val models = mutableListOf<ComposeSpansCacheModel>()

        val composableNameColumnIndex = source.getColumnIndex("composable_name")
        val spansJsonColumnIndex = source.getColumnIndex("spans")
        val showAsScreenColumnIndex = source.getColumnIndex("show_as_screen")
        val startTimestampMicrosColumnIndex = source.getColumnIndex("start_timestamp_micros")
        val durationMicrosColumnIndex = source.getColumnIndex("duration_micros")
        do {
            // show_as_screen is stored as an integer, so only the value 1 maps to true and any
            // other value maps to false.
            models.add(
                ComposeSpansCacheModel(
                    source.getString(composableNameColumnIndex),
                    source.getString(spansJsonColumnIndex),
                    source.getInt(showAsScreenColumnIndex) == 1,
                    source.getLong(startTimestampMicrosColumnIndex),
                    source.getLong(durationMicrosColumnIndex)
                )
            )
        } while (source.moveToNext())

        return models
    }
}
