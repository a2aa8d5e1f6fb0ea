/*
 * Collects span events in memory, one model per composable instance, and writes each model to the
 * cache when its span closes. A composition start opens the model, rendering end or dispose closes
 * it, and every other event only adds to a model that is already open.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.model.ComposeSpanEvent
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansModel
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.library.map.Mapper
import com.instabug.library.util.collections.LimitedLinkedHashmap

/**
 * responsible for:
 *  1- getting the events as they go through
 *  2- keep them in memory, keyed by composable id and name, until the span is complete
 *  3- persist the events in the cache
 **/
internal class ComposeSpansEventsRepositoryImpl(
    private val handler: ComposeSpansHandler,
    private val sessionHandler: SessionHandler,
    private val mapper: Mapper<ComposeSpansModel, ComposeSpansCacheModel>,
    private val nameSanitizer: Mapper<String, String>,
    private val configurationProvider: ComposeSpansConfigurationProvider,
) : ComposeSpansEventsRepository {

    /**
     * Open models keyed by getKey, created with a capacity argument of 50.
     */
    private val eventsMap: MutableMap<String, ComposeSpansModel> =
        LimitedLinkedHashmap(50)

    private fun createNewModel(
        key: String,
        event: ComposeSpanEvent.CompositionStarted,
    ) {
        val sanitizedName =
            nameSanitizer.map(event.composableName)

        // A null sanitized name opens no model, so later events for this key find nothing in
        // eventsMap and are dropped.
        sanitizedName?.also {
            eventsMap[key] = ComposeSpansModel(
                it,
                event.showAsScreen && configurationProvider.getScreenLoadingSegmentationEnabled(),
                event.timeCapture.timeStampMicro
            )
        }
    }

    private fun removeModelFromMemory(key: String): ComposeSpansModel? {
        return eventsMap.remove(key)
    }

    private fun saveModelToDiskAndDeleteItFromMemory(key: String) {
        removeModelFromMemory(key)?.apply {
            saveToDisk(this)
        }
    }

    private fun addEventToMemory(key: String, event: ComposeSpanEvent) {
        // Events for a key with no open model are ignored.
        eventsMap[key]?.set(event.eventId, event.timeCapture)
    }

    private fun saveToDisk(spansModel: ComposeSpansModel) {
        mapper.map(spansModel)?.also {
            handler.save(
                it,
                sessionHandler.currentSession?.id
            )
        }
    }

    /**
     * For example, id 7 with the name Home gives "7-Home". The same id under a different name
     * therefore gets its own model.
     */
    private fun getKey(event: ComposeSpanEvent) =
        "${event.id}-${event.composableName}"

    override fun addEvent(event: ComposeSpanEvent) {
        val key = getKey(event)
        if (event is ComposeSpanEvent.CompositionStarted) {
            // Reopening a key that is still open flushes the earlier model first, so it is saved
            // rather than overwritten.
            saveModelToDiskAndDeleteItFromMemory(key)
            createNewModel(key, event)
            addEventToMemory(key, event)
        } else if (event is ComposeSpanEvent.RenderingEnded) {
            // The end time is recorded before flushing so that the saved model includes it.
            addEventToMemory(key, event)
            saveModelToDiskAndDeleteItFromMemory(key)

        } else if (event is ComposeSpanEvent.Dispose) {
            // Dispose saves whatever was collected so far and does not add the dispose event.
            saveModelToDiskAndDeleteItFromMemory(key)
        } else {
            addEventToMemory(key, event)
        }
    }
}
