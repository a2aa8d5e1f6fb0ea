/*
 * Keeps one in-progress screen loading record per screen name, each pairing a metric handler with
 * the UI trace id it belongs to. Stages and time metrics go to the record for a named screen and
 * are ignored when none exists. Stopping one screen, or all of them, passes each record's trace
 * through the validator and caches only the accepted ones before forgetting them. clearAll forgets
 * the records without caching.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.cache.model.ScreenLoadingTrace
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.sanitization.Validator
import com.instabug.library.factory.Factory
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class ScreenLoadingRepository(
    private val uiLoadingMetricHandlerFactory: Factory,
    private val screenLoadingCacheHandler: UiLoadingMetricCacheHandler,
    private val nativeScreenLoadingStagesValidator: Validator<ScreenLoadingTrace?>
) : ScreenLoadingRepo {

    /**
     * Keyed by screen name; the map is created with a limit of 5.
     */
    private val screenLoadingWrappers = LimitedLinkedHashmap<String, ScreenLoadingWrapper>(5)

    /**
     * Returns the id from cacheTrace, or null when the handler has no trace yet or the validator
     * rejects it.
     */
    private fun cacheTraceIfValid(screenLoadingWrapper: ScreenLoadingWrapper): Long? {
        val screenLoadingTrace = screenLoadingWrapper.uiLoadingMetricHandler.trace()
            ?.takeIf { nativeScreenLoadingStagesValidator.validate(it) }
        if (screenLoadingTrace != null) {
            return screenLoadingCacheHandler.cacheTrace(
                screenLoadingTrace,
                screenLoadingWrapper.uiTraceId
            )
        }
        return null
    }

    override fun startScreenLoading(screenName: String, uiTraceId: Long) {
        // Overwrites any record already held for this screen without caching it, so a restart
        // discards earlier stages.
        screenLoadingWrappers[screenName] = ScreenLoadingWrapper(
            uiLoadingMetricHandlerFactory.create() as UiLoadingMetricHandler,
            uiTraceId
        )
    }

    /**
     * Starts the screen loading for [screenName] only if it is not already being tracked.
     */
    override fun startIfAbsent(screenName: String, uiTraceId: Long) {
        if (screenLoadingWrappers[screenName] == null) {
            startScreenLoading(screenName, uiTraceId)
        }
    }

    override fun stopScreenLoading(screenName: String) {
        // Caching happens before removal; for an untracked screen both steps do nothing.
        screenLoadingWrappers[screenName]?.let { cacheTraceIfValid(it) }
        screenLoadingWrappers.remove(screenName)
    }

    override fun stopAllScreenLoading() {
        screenLoadingWrappers.values.forEach { cacheTraceIfValid(it) }
        screenLoadingWrappers.clear()
    }

    override fun clearAll() {
        screenLoadingWrappers.clear()
    }

    override fun addStageMetric(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
        stage: Int
    ) {
        screenLoadingWrappers[screenName]?.uiLoadingMetricHandler?.addStage(stage, timeMetric)
    }

    /**
     * Adds the end-time metric as stage 9, only when the handler still accepts that stage.
     */
    override fun addEndTimeMetric(screenName: String, timeMetric: EventTimeMetricCapture) {
        val uiLoadingMetricHandler = screenLoadingWrappers[screenName]?.uiLoadingMetricHandler
        if (uiLoadingMetricHandler != null && uiLoadingMetricHandler.canAddStage(9)) {
            uiLoadingMetricHandler.addStage(9, timeMetric)
        }
    }

    /**
     * A false result tells the caller the screen was not being tracked, so the metric was not
     * stored.
     */
    override fun tryAddTimeMetric(screenName: String, timeMetric: EventTimeMetricCapture): Boolean {
        val handler = screenLoadingWrappers[screenName]?.uiLoadingMetricHandler ?: return false
        handler.addTimeMetric(timeMetric)
        return true
    }
}
