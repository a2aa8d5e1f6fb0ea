/*
 * Turns the compose events of each composable into one pending capture record and persists it when
 * the span finishes. Events are matched by a key of span id and raw composable name. A screen
 * event opens a record and other events add timed captures to it. Rendering-end or disposal events
 * remove the record, map it to a cache model and save it under the current session.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationProvider
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.model.ComposableCaptures
import com.instabug.apm.compose.compose_spans.model.ComposableSpan
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.library.map.Mapper
import com.instabug.library.util.collections.LimitedLinkedHashmap

/**
 * handles different compose events then save it to the cache
 */
internal class ComposeSpanRepository internal constructor(
    private val handler: ComposeSpansHandler,
    private val sessionHandler: SessionHandler,
    private val mapper: Mapper<ComposableCaptures, ComposeSpansCacheModel?>,
    private val nameSanitizer: Mapper<String, String?>,
    private val configurationProvider: ComposeConfigurationProvider

) : ComposeSpanSink {

    /**
     * Holds open spans by key and is created with a limit of 50 entries. A key that is absent here
     * makes later updates and finishes for it do nothing.
     */
    private val pendingSpans =
        LimitedLinkedHashmap<String, ComposableCaptures>(50)

    private fun startSpan(key: String, spanEvent: ComposableSpan.ScreenSpan) {
        val composableName = nameSanitizer.map(spanEvent.composableName)
        // When the sanitizer returns null, no record is opened, so every later event of this span
        // is dropped.
        composableName?.let {
            // The span is shown as a screen only when the event asks for it and compose spans are
            // fully enabled in configuration.
            val showAsScreen =
                spanEvent.isShowAsScreen() && configurationProvider.isComposeSpansFullyEnabled()

            val composableCaptures =
                ComposableCaptures(
                    name = composableName,
                    showAsScreen = showAsScreen,
                    screenStartTime = spanEvent.timeCapture.timeStampMicro
                )
            pendingSpans[key] = composableCaptures
        }
    }

    private fun removeSpan(key: String): ComposableCaptures? {
        return pendingSpans.remove(key)
    }

    private fun finishSpan(key: String) {
        removeSpan(key)?.let { persistSpan(it) }
    }

    private fun updateSpan(key: String, spanEvent: ComposableSpan) {
        pendingSpans[key]?.setCapture(spanEvent.type, spanEvent.timeCapture)
    }

    private fun persistSpan(captures: ComposableCaptures) {
        // A null cache model drops the span. The session id is null when no session is current,
        // and it is passed on as it is.
        val cacheModel = mapper.map(captures)
        cacheModel?.let {
            val sessionId = sessionHandler.currentSession()?.id
            handler.save(it, sessionId)
        }
    }

    /**
     * For example, span id 7 and name "Home" give "7-Home". The name is unsanitized, so every
     * event of one span must carry the same raw name to reach its record.
     */
    private fun buildSpanKey(spanEvent: ComposableSpan): String {
        return "${spanEvent.spanId}-${spanEvent.composableName}"
    }

    override fun handleEvent(spanEvent: ComposableSpan) {
        val key = buildSpanKey(spanEvent)
        when (spanEvent) {
            is ComposableSpan.ScreenSpan -> {
                // a span still pending under the same key is finished before a new one starts
                finishSpan(key)
                startSpan(key, spanEvent)
                // This records the screen event's own capture on the record that was just opened.
                updateSpan(key, spanEvent)
            }

            is ComposableSpan.RenderingEndSpan -> {
                // rendering end records its capture then finishes the span
                updateSpan(key, spanEvent)
                finishSpan(key)
            }

            is ComposableSpan.CompositionEndSpan -> {
                // disposal finishes the span without recording a capture
                finishSpan(key)
            }

            else -> {
                updateSpan(key, spanEvent)
            }
        }
    }
}
