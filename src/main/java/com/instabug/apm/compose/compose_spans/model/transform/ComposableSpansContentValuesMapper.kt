/*
 * Builds a database row from a cached span model paired with a session id, writing each model
 * field to its own column. The spans column receives the JSON string unchanged.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import android.content.ContentValues
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.library.map.Mapper

internal class ComposableSpansContentValuesMapper :
    Mapper<Pair<ComposeSpansCacheModel, String?>, ContentValues> {
    override fun map(from: Pair<ComposeSpansCacheModel, String?>): ContentValues {
        return toContentValues(from)
    }

    private fun toContentValues(
        from: Pair<ComposeSpansCacheModel, String?>
    ): ContentValues {
        return ContentValues().apply {
            put("composable_name", from.first.name)
            put("spans", from.first.spansJsonString)
            // The session id comes from the pair's second value and may be null.
            put("session_id", from.second)
            // The boolean is stored as the integer 1 or 0.
            put("show_as_screen", if (from.first.shouldShowAsScreen) 1 else 0)
            put(
                "start_timestamp_micros",
                from.first.startTimestampMicros
            )
            put("duration_micros", from.first.durationMicros)
        }
    }
}
