/*
 * Keeps one in-progress screen loading record per screen name, pairing a metric handler created at
 * start with the UI trace id it belongs to. Stage and end-of-loading calls go to the handler for
 * the named screen and are silently ignored when no record exists. Ending a screen saves its model
 * through the cache handler only if the stages validator accepts it, then drops the record.
 * Clearing drops records without saving anything.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.sanitization.Validator
import com.instabug.library.factory.Factory
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class NativeScreenLoadingRepoImpl(
    private val uiLoadingMetricHandlerFactory: Factory<UiLoadingMetricHandler>,
    private val screenLoadingCacheHandler: UiLoadingMetricCacheHandler,
    private val nativeScreenLoadingStagesValidator: Validator<UiLoadingModel>
) : NativeScreenLoadingRepo {

    /**
     * Keyed by screen name, so a second start for the same name replaces the earlier record;
     * created with a size argument of 5.
     */
    private val screenLoadingHandlers: LimitedLinkedHashmap<String, ScreenLoadingWrapper> =
        LimitedLinkedHashmap(5)

    /**
     * Replaces any existing record, so its recorded stages are lost without being saved.
     */
    override fun start(screenName: String, uiTraceId: Long) {
        screenLoadingHandlers[screenName] =
            ScreenLoadingWrapper(uiLoadingMetricHandlerFactory.create(), uiTraceId)
    }

    /**
     * Starts screen loading if it has not started before.
     */
    override fun startIfNotStarted(screenName: String, uiTraceId: Long) {
        if (screenLoadingHandlers[screenName] == null) {
            start(screenName, uiTraceId)
        }
    }

    /**
     * Saves before removing; for a name with no record, only the removal runs, and it changes
     * nothing.
     */
    override fun end(screenName: String) {
        screenLoadingHandlers[screenName]?.let { insertModelIfValid(it) }
        screenLoadingHandlers.remove(screenName)
    }

    /**
     * Saves each current record first, then empties the map through clearAll.
     */
    override fun endAll() {
        screenLoadingHandlers.entries.forEach { insertModelIfValid(it.value) }
        clearAll()
    }

    override fun clearAll() {
        screenLoadingHandlers.clear()
    }

    override fun addStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
        activityEvent: Int
    ) {
        screenLoadingHandlers[screenName]?.uiLoadingMetricHandler?.addActivityEvent(
            activityEvent,
            timeMetric
        )
    }

    override fun addResumedPostRunStage(screenName: String, timeMetric: EventTimeMetricCapture) {
        // 9 is the activity event id of the resumed post-run stage
        screenLoadingHandlers[screenName]?.uiLoadingMetricHandler?.let {
            // Once the handler reports the event as already recorded, later calls do nothing, so
            // the first timing is kept.
            if (it.hasEventNeverBeenReportedBefore(9)) {
                it.addActivityEvent(9, timeMetric)
            }
        }
    }

    override fun setEndScreenLoadingStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture
    ): Boolean {
        // A false result tells the caller that nothing is tracked under this name, so the end time
        // was not recorded.
        val handler = screenLoadingHandlers[screenName]?.uiLoadingMetricHandler ?: return false
        handler.onScreenLoadingEnded(timeMetric)
        return true
    }

    /**
     * Returns the value from the cache insert, or null when the handler has no model yet or the
     * model fails validation.
     */
    private fun insertModelIfValid(screenLoadingWrapper: ScreenLoadingWrapper): Long? {
        val uiLoadingModel = screenLoadingWrapper.uiLoadingMetricHandler.uiLoadingModel ?: return null
        return if (nativeScreenLoadingStagesValidator.isValid(uiLoadingModel)) {
            screenLoadingCacheHandler.insert(uiLoadingModel, screenLoadingWrapper.uiTraceId)
        } else {
            null
        }
    }
}
