/*
 * Builds the JSON array of cached compose spans, with one object per model holding its name under
 * "n" and its parsed segment array under "stgs". Screen-loading fields are added only when the
 * configuration enables segmentation and the model is marked as a screen.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.di.Provider
import com.instabug.library.map.Mapper

import org.json.JSONArray
import org.json.JSONObject

internal class ComposeSpansListToJsonArrayMapper(
    private val configurationProvider: Provider<ComposeSpansConfigurationProvider?>
) : Mapper<List<ComposeSpansCacheModel>?, JSONArray?> {
    override fun map(from: List<ComposeSpansCacheModel>?): JSONArray? {
        return try {
            // A missing configuration provider, or a null value from it, turns segmentation off.
            val isScreenLoadingSegmentationEnabled = configurationProvider()?.screenLoadingSegmentationBeEnabled ?: false

            if (from.isNullOrEmpty()) return null
            // Models whose span JSON is null or empty are dropped; any exception, such as
            // malformed span JSON, makes the whole result null.
            JSONArray(from.mapNotNull { toJsonObject(it, isScreenLoadingSegmentationEnabled) })
        } catch (_: Throwable) {
            null
        }
    }

    private fun toJsonObject(model: ComposeSpansCacheModel, isScreenLoadingSegmentationEnabled: Boolean): JSONObject? {
        model.spansJsonString
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        val composeSpanObject = JSONObject()

        composeSpanObject.put("n", model.name)
        if (isScreenLoadingSegmentationEnabled) {
            fillScreenLoadingSegmentationData(model, composeSpanObject)
        }
        composeSpanObject.put("stgs", JSONArray(model.spansJsonString))
        return composeSpanObject
    }

    private fun fillScreenLoadingSegmentationData(model: ComposeSpansCacheModel, composeSpanObject: JSONObject): JSONObject? {
        // Non-screen models get no isl, st or dmus keys; the caller does not use the returned
        // value.
        if (!model.shouldShowAsScreen) return null

        composeSpanObject.put("isl", model.shouldShowAsScreen)
        composeSpanObject.put("st", model.startTimestampMicros)
        composeSpanObject.put("dmus", model.durationMicros)

        return composeSpanObject
    }
}
