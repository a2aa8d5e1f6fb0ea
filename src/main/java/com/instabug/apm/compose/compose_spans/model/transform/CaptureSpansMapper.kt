/*
 * Turns a complete ComposableCaptures into a ComposeSpansCacheModel and returns null while any of
 * the six captures is missing. The slots are read in pairs (0–1, 2–3 and 4–5) to build three phase
 * objects, which are serialized into one JSON array string. The start timestamp and total duration
 * are kept only for composables shown as screens; otherwise both are zero.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.model.ComposableCaptures
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal class CaptureSpansMapper :
    Mapper<ComposableCaptures, ComposeSpansCacheModel?> {

    override fun map(from: ComposableCaptures) = toSpanModel(from)

    private fun toSpanModel(from: ComposableCaptures): ComposeSpansCacheModel? {
        // Incomplete captures yield null, so nothing is cached for a composable whose phases did
        // not all get recorded.
        if (!from.isComplete()) return null

        val spansJsonString = createPhasesArray(from.captures).toString()
        val startTimestampMicros =
            if (from.shouldShowAsScreen) from.startTimestampMicros else DEFAULT_START_TIMESTAMP_MICROS

        val durationMicros = if (from.shouldShowAsScreen) {
            computeDurationMicros(from.captures)
        } else {
            DEFAULT_DURATION_MICROS
        }

        return ComposeSpansCacheModel(
            from.composableName,
            spansJsonString,
            from.shouldShowAsScreen,
            startTimestampMicros,
            durationMicros
        )
    }

    private fun computeDurationMicros(
        captures: Array<EventTimeMetricCapture?>
    ): Long {
        // After the isComplete check, the first and last slots are non-null, so the zero fallbacks
        // are not reached and the result is slot 5 microTime minus slot 0 microTime.
        val endTimestamp = captures.lastOrNull()?.microTime ?: DEFAULT_START_TIMESTAMP_MICROS
        val startTimestamp = captures.firstOrNull()?.microTime ?: DEFAULT_START_TIMESTAMP_MICROS
        return endTimestamp - startTimestamp
    }

    private fun createPhasesArray(
        captures: Array<EventTimeMetricCapture?>
    ): JSONArray {
        val jsonArray = JSONArray()
        createJsonObject(
            captures, TYPE_COMPOSITION, POSITION_COMPOSITION_START, POSITION_COMPOSITION_END
        )?.let(jsonArray::put)

        createJsonObject(
            captures, TYPE_LAYOUT, POSITION_MEASURE_START, POSITION_LAYOUT_END
        )?.let(jsonArray::put)

        createJsonObject(
            captures, TYPE_DRAWING, POSITION_RENDERING_START, POSITION_RENDERING_END
        )?.let(jsonArray::put)

        return jsonArray
    }

    private fun createJsonObject(
        captures: Array<EventTimeMetricCapture?>,
        type: String,
        startPosition: Int,
        endPosition: Int,
    ): JSONObject? {
        // A null slot drops only that phase from the array instead of failing the whole mapping.
        val startCapture = captures[startPosition] ?: return null
        val endCapture = captures[endPosition] ?: return null
        return JSONObject().apply {
            put(KEY_NAME, type)
            // The start uses the microsecond timestamp, while the duration uses the nanoTime
            // difference truncated to microseconds; for example, 2,500,999 ns becomes 2500.
            put(KEY_START_TIMESTAMP_MICROS, startCapture.timeStampMicro)
            put(
                KEY_DURATION_MICROS,
                TimeUnit.NANOSECONDS.toMicros(endCapture.nanoTime - startCapture.nanoTime)
            )
        }
    }

    /**
     * The n, st and dmus keys match those used in ComposableSpansJsonMapper, and the positions
     * index the six capture slots.
     */
    private companion object {
        private const val KEY_NAME = "n"
        private const val KEY_START_TIMESTAMP_MICROS = "st"
        private const val KEY_DURATION_MICROS = "dmus"

        private const val TYPE_COMPOSITION = "composition"
        private const val TYPE_LAYOUT = "measuringAndLayout"
        private const val TYPE_DRAWING = "rendering"

        private const val DEFAULT_START_TIMESTAMP_MICROS: Long = 0
        private const val DEFAULT_DURATION_MICROS: Long = 0

        private const val POSITION_COMPOSITION_START = 0
        private const val POSITION_COMPOSITION_END = 1
        private const val POSITION_MEASURE_START = 2
        private const val POSITION_LAYOUT_END = 3
        private const val POSITION_RENDERING_START = 4
        private const val POSITION_RENDERING_END = 5
    }
}
