/*
 * Keeps at most one screen loading trace, paired with the UI trace id it belongs to. It writes
 * that trace to the cache handler when a new trace replaces it, when an activity pauses, or on
 * flush or cacheCurrentTrace. reportScreenLoading, onActivityPaused and cacheCurrentTrace run on
 * the executor and only log when CP screen loading is disabled. endScreenLoading and flush act
 * directly on the calling thread without that check. A trace gets end metrics only when the id
 * passed to endScreenLoading matches the stored one.
 */
package com.instabug.apm.screenloading.handler

import android.app.Activity
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.cache.model.ScreenLoadingTrace
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.util.ApmLogUtils
import java.util.concurrent.Executor

internal class UiTraceScreenLoadingHandler(
    private val configurationProvider: ApmConfigurationProvider,
    private val cacheHandler: UiLoadingMetricCacheHandler,
    private val executor: Executor,
    private val logger: InternalLogger
) : ActivityCallbacks {
    /**
     * These two fields are set and cleared together; cacheAndReset inserts a trace only when both
     * are non-null.
     */
    private var uiTraceId: Long? = null
    private var currentTrace: ScreenLoadingTrace? = null

    /**
     * Duration still holds the start uptime offset stored by beginTrace. Example: start 1000,
     * duration 200 and end 1500 give a stage start of 1200, a stage time of 300, and a duration of
     * 500.
     */
    private fun applyEndMetrics(trace: ScreenLoadingTrace, endTime: Long) {
        val monitoredUiThreadStartTime = trace.getStartTime() + trace.getDuration()
        val monitoredUiThreadTime = endTime - monitoredUiThreadStartTime
        val screenLoadingTime = endTime - trace.getStartTime()
        trace.setDuration(screenLoadingTime)
        trace.setStages(
            mapOf(
                "esl_mus_st" to monitoredUiThreadStartTime,
                "esl_mus" to monitoredUiThreadTime
            )
        )
    }

    /**
     * Replaces the stages with a single zero value; duration keeps the offset set in beginTrace.
     */
    private fun applyNotStartedMetric(trace: ScreenLoadingTrace) {
        trace.setStages(mapOf("esl_mus" to 0L))
    }

    private fun startNewTrace(startTimeNs: Long, startTimeUptime: Long, uiTraceId: Long) {
        cacheAndReset()
        beginTrace(startTimeNs, startTimeUptime, uiTraceId)
    }

    /**
     * Both fields are cleared even when nothing was cached; afterwards endScreenLoading finds no
     * trace and returns silently.
     */
    private fun cacheAndReset() {
        val trace = currentTrace
        val currentUiTraceId = uiTraceId
        if (trace != null && currentUiTraceId != null) {
            cacheHandler.insertScreenLoading(trace, currentUiTraceId)
        }
        uiTraceId = null
        currentTrace = null
    }

    /**
     * startTimeUptime is parked in the duration field until applyEndMetrics reads it back.
     */
    private fun beginTrace(startTimeNs: Long, startTimeUptime: Long, uiTraceId: Long) {
        val screenLoadingTrace = ScreenLoadingTrace().apply {
            setStartTime(startTimeNs)
            setDuration(startTimeUptime)
        }
        currentTrace = screenLoadingTrace
        this.uiTraceId = uiTraceId
    }

    /**
     * Any trace in progress is cached under its own id before the new one starts.
     */
    fun reportScreenLoading(startTimeNs: Long, startTimeUptime: Long, uiTraceId: Long) {
        executor.execute {
            runCatching {
                if (configurationProvider.isCpScreenLoadingEnabled()) {
                    startNewTrace(startTimeNs, startTimeUptime, uiTraceId)
                } else {
                    logger.logDebug("CPScreenLoadingHandler.reportScreenLoading was not called because feature is disabled")
                }
            }.onFailure {
                ApmLogUtils.reportError(logger, "error while reporting ScreenLoading", it)
            }
        }
    }

    /**
     * With no current trace nothing happens, and an id mismatch only logs. An endTime of zero or
     * less records the not-started stage instead of timings.
     */
    fun endScreenLoading(endTime: Long, uiTraceId: Long) {
        runCatching {
            val trace = currentTrace
            if (trace != null) {
                val currentUiTraceId = this.uiTraceId
                if (currentUiTraceId != null && uiTraceId == currentUiTraceId) {
                    if (endTime <= 0) {
                        applyNotStartedMetric(trace)
                    } else {
                        applyEndMetrics(trace, endTime)
                    }
                } else {
                    logger.logDebug("endScreenLoading not reported because of invalid uiTraceId")
                }
            }
        }.onFailure {
            ApmLogUtils.reportError(logger, "error while reporting endScreenLoading", it)
        }
    }

    /**
     * Caches and clears the trace whenever any activity pauses, with the same feature check as
     * reportScreenLoading.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            runCatching {
                if (configurationProvider.isCpScreenLoadingEnabled()) {
                    cacheAndReset()
                } else {
                    logger.logDebug("CPScreenLoadingHandler.onActivityPaused was not called because feature is disabled")
                }
            }.onFailure {
                ApmLogUtils.reportError(logger, "error while reporting ScreenLoading", it)
            }
        }
    }

    /**
     * Unlike cacheCurrentTrace, this runs synchronously and ignores the CP screen loading flag.
     */
    fun flush() {
        cacheAndReset()
    }

    fun cacheCurrentTrace() {
        executor.execute {
            runCatching {
                if (configurationProvider.isCpScreenLoadingEnabled()) {
                    cacheAndReset()
                } else {
                    logger.logDebug("CPScreenLoadingHandler.cacheCurrentTrace was not called because feature is disabled")
                }
            }.onFailure { error ->
                ApmLogUtils.reportError(logger, "Failed to cache current screenLoading trace", error)
            }
        }
    }
}
