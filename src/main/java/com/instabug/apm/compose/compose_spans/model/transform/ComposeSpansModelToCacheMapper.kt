/*
 * Turns a fully captured ComposeSpansModel into its cache form by serializing the composition,
 * measuring-and-layout and rendering pairs into a JSON string of segments. Start time and total
 * duration are kept only for models shown as screens; others store 0 for both.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansModel
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.map.Mapper

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

internal class ComposeSpansModelToCacheMapper : Mapper<ComposeSpansModel, ComposeSpansCacheModel> {
    override fun map(from: ComposeSpansModel): ComposeSpansCacheModel? {
        // Models with any missing capture are rejected, so every slot read below is non-null.
        if (from.isValid.not()) return null

        return ComposeSpansCacheModel(
            from.composableName,
            toJsonArray(from.events),
            from.shouldShowAsScreen,
            if (from.shouldShowAsScreen) {
                from.startTimestampMicros
            } else 0L,
            if (from.shouldShowAsScreen) {
                getTotalDuration(from.events)
            } else 0L
        )
    }

    private fun getTotalDuration(events: Array<EventTimeMetricCapture?>): Long {
        // Spans from the first slot (composition start) to the last (rendering end) in micro time;
        // for example, 1000 and 4500 give 3500.
        return (events.lastOrNull()?.microTime ?: 0L) - (events.firstOrNull()?.microTime ?: 0L)
    }

    private fun toJsonArray(events: Array<EventTimeMetricCapture?>): String {
        val spansArray = JSONArray()

        // Start and end indices match the event ids of ComposeSpanEvent
        getEventJsonObject(events, "composition", 0, 1)?.also {
            spansArray.put(it)
        }

        getEventJsonObject(events, "measuringAndLayout", 2, 3)?.also {
            spansArray.put(it)
        }

        getEventJsonObject(events, "rendering", 4, 5)?.also {
            spansArray.put(it)
        }

        return spansArray.toString()
    }

    private fun getEventJsonObject(events: Array<EventTimeMetricCapture?>, name: String, startId: Int, endId: Int): JSONObject? {
        val eventStart = events[startId] ?: return null
        val eventEnd = events[endId] ?: return null

        return JSONObject().apply {
            put("n", name)
            put("st", eventStart.timeStampMicro)
            // Each segment's start is a microsecond timestamp, while its duration comes from the
            // nano clock; for example, a 2,500,000 ns gap gives 2500.
            put("dmus", TimeUnit.NANOSECONDS.toMicros(eventEnd.nanoTime - eventStart.nanoTime))
        }
    }
}
