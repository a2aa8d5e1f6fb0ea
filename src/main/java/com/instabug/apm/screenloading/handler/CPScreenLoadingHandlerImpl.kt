package com.instabug.apm.screenloading.handler

import android.app.Activity
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.util.reportAndLogError
import java.util.concurrent.Executor

/**
 * Screen Loading CP Handler
 */
internal class CPScreenLoadingHandlerImpl(
    private val configurationProvider: APMConfigurationProvider,
    private val cacheHandler: UiLoadingMetricCacheHandler,
    private val executor: Executor,
    private val logger: Logger
) : APMUiTraceActivityCallbacks {

    private var currentUiTraceId: Long? = null
    private var currentScreenLoadingModel: UiLoadingModel? = null

    /**
     * Handles the end of a screen load for a model by calculating and setting the relevant
     * durations and stages based on the provided timestamp.
     *
     * This method modifies the provided model in place, updating its duration and setting
     * specific stages related to when loading finished.
     *
     * @param model The [UiLoadingModel] representing the model.
     * @param timeStampMicro The timestamp (in microseconds) marking the end of the loading process.
     */
    private fun handleEndScreenLoading(model: UiLoadingModel, timeStampMicro: Long) {
        // Before this call durationInMicro still holds the main-thread duration, so start plus
        // duration is when main-thread loading ended. Example: start 1_000, duration 300 gives
        // 1_300.
        val mainThreadEnd = model.startTimeStampMicro + model.durationInMicro
        val endScreenLoadingDuration = timeStampMicro - mainThreadEnd
        // Must come after the two lines above, which read the old duration; afterwards it spans
        // from start to the end timestamp. With an end of 2_000 it becomes 1_000 and esl_mus is
        // 700.
        model.durationInMicro = timeStampMicro - model.startTimeStampMicro
        model.setStages(
            mapOf(
                "esl_mus_st" to mainThreadEnd,
                "esl_mus" to endScreenLoadingDuration
            )
        )
    }

    /**
     * Handles early stage screen loading for the given model.
     *
     * This method sets the end screen loading stage of the given model to zero.
     *
     * @param model The [UiLoadingModel] object that represents the screen loading model.
     */
    private fun handleEarlyScreenLoading(model: UiLoadingModel) {
        // An early end keeps the main-thread duration as the total and records a zero-length end
        // stage.
        model.setStages(mapOf("esl_mus" to 0L))
    }

    /**
     * Handles the Main Thread metric by processing the start time stamp and duration
     * and updating the [currentScreenLoadingModel] accordingly.
     *
     * This method first caches the current [UiLoadingModel] and then creates
     * a new [UiLoadingModel] with the provided time stamp, duration and UI trace ID.
     *
     * @param startTimeStampMicro The timestamp in microseconds when the screen loading started.
     * @param durationMicro The duration in microseconds of the screen loading.
     * @param uiTraceId The identifier for the current UI trace related to screen loading.
     */
    @VisibleForTesting
    @JvmSynthetic
    internal fun handleScreenLoading(
        startTimeStampMicro: Long,
        durationMicro: Long,
        uiTraceId: Long
    ) {
        // Any pending model is written to the cache and cleared first, so a new report never
        // overwrites an uncached model.
        cacheUiLoadingModel()
        createUiLoadingModel(
            startTimeStampMicro = startTimeStampMicro,
            durationInMicro = durationMicro,
            currentUiTraceId = uiTraceId
        )
    }

    /**
     * Caches the current [UiLoadingModel] in the cache
     */
    @VisibleForTesting
    @JvmSynthetic
    internal fun cacheUiLoadingModel() {
        // A model is inserted only when both it and its trace ID are set; either way both fields
        // are reset below, so the same model is never inserted twice.
        currentScreenLoadingModel?.let { currentScreenLoadingModel ->
            currentUiTraceId?.let {
                cacheHandler.insert(currentScreenLoadingModel, it)
            }
        }
        currentUiTraceId = null
        currentScreenLoadingModel = null
    }

    /**
     * Creates a new [UiLoadingModel] with the provided timestamp, duration and UI trace ID.
     *
     * @param startTimeStampMicro The start time in microseconds.
     * @param durationInMicro The duration in microseconds.
     * @param currentUiTraceId The current UI trace ID.
     */
    private fun createUiLoadingModel(
        startTimeStampMicro: Long,
        durationInMicro: Long,
        currentUiTraceId: Long
    ) {
        // Replaces any existing model without caching it; callers that need the old one stored
        // must call cacheUiLoadingModel first.
        currentScreenLoadingModel = UiLoadingModel().apply {
            this.startTimeStampMicro = startTimeStampMicro
            this.durationInMicro = durationInMicro
        }
        this.currentUiTraceId = currentUiTraceId
    }

    /**
     * Reports a screen loading metric on a background thread, caching the current model
     * and starting a new one with the provided values.
     *
     * @param startTimeStampMicro The timestamp in microseconds when the screen loading started.
     * @param durationMicro The duration in microseconds of the screen loading.
     * @param uiTraceId The identifier for the current UI trace related to screen loading.
     */
    fun reportScreenLoading(
        startTimeStampMicro: Long,
        durationMicro: Long,
        uiTraceId: Long
    ) {
        // Model state is read and changed on this executor; the feature check runs there too, so a
        // flag change applies to reports still waiting in the queue.
        executor.execute {
            // Failures, including cache insert errors, are reported and logged rather than thrown
            // on the executor thread.
            runCatching {
                if (configurationProvider.isAutoUiLoadingMetricsFullyEnabled()) {
                    handleScreenLoading(startTimeStampMicro, durationMicro, uiTraceId)
                } else {
                    logger.logSDKProtected("CPScreenLoadingHandler.reportScreenLoading was not called because feature is disabled")
                }
            }.onFailure { error ->
                reportAndLogError(
                    logger,
                    "error while reporting ScreenLoading",
                    error
                )
            }
        }
    }

    /**
     * Ends the current screen loading if it belongs to the given UI trace.
     * A non-positive timestamp marks the screen loading as ended early.
     */
    fun endScreenLoading(timeStampMicro: Long, uiTraceId: Long) {
        // Unlike the other entry points this runs on the caller's thread and does not check
        // whether the feature is enabled. With no current model it does nothing.
        runCatching {
            currentScreenLoadingModel?.let {
                // An end for another UI trace is ignored, so a late call for a previous screen
                // cannot change the current model.
                if (currentUiTraceId != null && uiTraceId == currentUiTraceId) {
                    // Zero and negative timestamps both count as an early end.
                    if (timeStampMicro <= 0) {
                        handleEarlyScreenLoading(it)
                    } else {
                        handleEndScreenLoading(it, timeStampMicro)
                    }
                } else {
                    logger.logSDKProtected("endScreenLoading not reported because of invalid uiTraceId")
                }
            }
        }.onFailure { error ->
            reportAndLogError(
                logger,
                "error while reporting endScreenLoading",
                error
            )
        }
    }


    /**
     * Leaving the screen finalizes its loading model, so an end reported after the pause finds no
     * model and is dropped.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            runCatching {
                if (configurationProvider.isAutoUiLoadingMetricsFullyEnabled()) {
                    cacheUiLoadingModel()
                } else {
                    logger.logSDKProtected("CPScreenLoadingHandler.onActivityPaused was not called because feature is disabled")
                }
            }.onFailure { error ->
                reportAndLogError(
                    logger,
                    "error while reporting ScreenLoading",
                    error
                )
            }
        }
    }

    /**
     * Pushes any cached screenLoading trace to disk synchronously.
     */
    @WorkerThread
    fun cacheSynchronous() {
        // Runs on the calling thread without the feature check or error handling that the
        // asynchronous paths add.
        cacheUiLoadingModel()
    }

    /**
     * Caches the current screen loading trace to disk asynchronously on a background thread.
     */
    fun cacheCurrentTrace() {
        executor.execute {
            runCatching {
                if (configurationProvider.isAutoUiLoadingMetricsFullyEnabled()) {
                    cacheUiLoadingModel()
                } else {
                    logger.logSDKProtected("CPScreenLoadingHandler.cacheCurrentTrace was not called because feature is disabled")
                }
            }.onFailure { throwable ->
                reportAndLogError(
                    logger,
                    "Failed to cache current screenLoading trace",
                    throwable
                )
            }
        }
    }
}
