/*
 * Reads a cursor of joined flow and attribute rows into a list of AppFlowSpan objects. Each run of
 * rows with the same id becomes one span, and the key and value columns of those rows fill that
 * span's attributes map. Spans keep the order in which their first row appears.
 */
package com.instabug.apm.appflow.map

import android.database.Cursor
import com.instabug.apm.appflow.model.AppFlowSpan
import com.instabug.library.parse.Parser
import com.instabug.library.util.extenstions.getBoolean

internal class SpanCursorParser : Parser<Cursor?, List<AppFlowSpan>?> {
    /**
     * Returns null when the cursor is null or has no rows, and the shown code never closes the
     * cursor.
     */
    override fun parse(cursor: Cursor?): List<AppFlowSpan>? = cursor
        ?.takeIf { it.moveToFirst() }
        ?.run {
            ArrayList<AppFlowSpan>().apply {
                var last: HashMap<String, String>? = null
                // spanId starts at -1, so the first row opens a new span unless its id is -1, and
                // last points at the attributes map of the span being filled.
                var spanId = -1L
                val idCol = getColumnIndexOrThrow("id")
                val nameCol = getColumnIndexOrThrow("name")
                val stsCol = getColumnIndexOrThrow("start_time_stamp_mu")
                val stCol = getColumnIndexOrThrow("start_time_mu")
                val etCol = getColumnIndexOrThrow("end_time_mu")
                val erCol = getColumnIndexOrThrow("end_reason")
                val ibCol = getColumnIndexOrThrow("is_background")
                val fsiCol = getColumnIndexOrThrow("first_core_session_id")
                val akCol = getColumnIndexOrThrow("key")
                val avCol = getColumnIndexOrThrow("value")

                // Consecutive rows with the same id belong to one flow, each carrying one of its attributes
                do {
                    val id = getLong(idCol)
                    // Only adjacent rows are grouped. Ids 5, 6, 5 in that order give three spans,
                    // so rows that share an id must come together.
                    if (spanId != id) {
                        last = HashMap<String, String>().also {
                            // The span is added holding the still-empty map, and later rows fill
                            // it in place. Its end time becomes null when that column is SQL NULL.
                            this += AppFlowSpan(
                                name = getString(nameCol),
                                startTimeStampMu = getLong(stsCol),
                                startTimeMu = getLong(stCol),
                                endTimeMu = getLong(etCol).takeIf { !isNull(etCol) },
                                endReason = getInt(erCol),
                                isBackground = getBoolean(ibCol),
                                firstCoreSessionId = getString(fsiCol),
                                attributes = it,
                            )
                        }
                        spanId = id
                    }
                    // A row with a null key or value adds no attribute, so a flow with no
                    // attributes still gives one span with an empty map. A repeated key keeps the
                    // last value.
                    getString(akCol)?.let { key ->
                        getString(avCol)?.let { value -> last?.put(key, value) }
                    }
                } while (moveToNext())
            }
        }
}
