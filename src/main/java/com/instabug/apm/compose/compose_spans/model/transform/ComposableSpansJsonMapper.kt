/*
 * Serializes cached span models into a JSON array and reads the configuration on each call to
 * decide whether screen fields are added. Models with a null or empty spans string are skipped,
 * and a null or empty list yields null. Each object holds the name, the optional screen fields and
 * the parsed spans array.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.configuration.ApmFeaturesConfig
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.di.DependencyProvider
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class ComposableSpansJsonMapper(
    private val configurationProvider: DependencyProvider<ApmFeaturesConfig?>
) : Mapper<List<ComposeSpansCacheModel>?, JSONArray?> {

    override fun map(from: List<ComposeSpansCacheModel>?): JSONArray? {
        // runCatching catches failures such as a malformed spans string, so one bad model makes
        // the whole result null rather than being skipped.
        return runCatching { toJsonArray(from) }.getOrNull()
    }

    private fun toJsonArray(list: List<ComposeSpansCacheModel>?): JSONArray? {
        val config = configurationProvider()
        // A missing configuration counts as screen fields being disabled.
        val includeScreenFields = config?.isShowAsScreenEnabled() ?: false
        return list
            ?.takeUnless { it.isEmpty() }
            ?.mapNotNull { toJsonObject(it, includeScreenFields) }
            ?.let(::JSONArray)
    }

    private fun toJsonObject(
        model: ComposeSpansCacheModel, withScreenFields: Boolean
    ): JSONObject? {
        return model.spansJsonString.takeUnless { it.isNullOrEmpty() }?.let { spansJsonString ->
            JSONObject()
                .apply {
                    put(KEY_NAME, model.name)
                    if (withScreenFields) {
                        addScreenFields(model, this)
                    }
                    put(KEY_SPANS, JSONArray(spansJsonString))
                }
        }
    }

    private fun addScreenFields(from: ComposeSpansCacheModel, to: JSONObject) {
        // Screen fields are written only when the config allows them and this model is a screen,
        // so isl is never written as false.
        if (!from.shouldShowAsScreen) return

        to.put(KEY_SHOW_AS_SCREEN, from.shouldShowAsScreen)
        to.put(KEY_START_TIMESTAMP_MICROS, from.startTimestampMicros)
        to.put(KEY_DURATION_MICROS, from.durationMicros)
    }

    private companion object {
        private const val KEY_NAME = "n"
        private const val KEY_SPANS = "stgs"
        private const val KEY_SHOW_AS_SCREEN = "isl"
        private const val KEY_START_TIMESTAMP_MICROS = "st"
        private const val KEY_DURATION_MICROS = "dmus"
    }
}
