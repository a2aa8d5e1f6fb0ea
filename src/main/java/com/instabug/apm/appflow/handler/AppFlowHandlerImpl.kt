/*
 * Tracks app flows by passing each operation to the cache handler, scoped to the running app
 * launch id and gated by the enabled configuration flag. Most public methods return null when the
 * feature is disabled; otherwise they return a boolean built from the cache's affected-row count
 * or insert id. On a session change, updateCurrentSession stamps the current core session id onto
 * active flows and moves them to the new session. trimAndUpdateCounts records the previous
 * session's totals and trims flows by the configured limits. clear and get skip the enabled check.
 */
package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.log.logDroppedFlows
import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.appflow.model.AppFlowInsertionCacheModel
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.SpanIDProvider

internal class AppFlowHandlerImpl(
    private val cacheHandler: AppFlowCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val sessionHandler: SessionHandler,
    private val configurations: AppFlowConfigurationProvider,
    private val logger: Logger,
    appLaunchIdProvider: SpanIDProvider
    ) : AppFlowHandler {

    /**
     * Read from the provider once, on first use, and reused afterwards, so every query in this
     * instance targets the same launch id.
     */
    private val appLaunchId by lazy { appLaunchIdProvider.spanId }

    private fun startAppFlow(
        name: String,
        timeStampMicro: Long,
        timeMicro: Long,
        isBackground: Boolean
    ): Boolean {
        // An insert id of -1 counts as failure; the session id passed along may be null when no
        // session is current.
        return cacheHandler.insert(
            AppFlowInsertionCacheModel(
                name,
                timeStampMicro,
                timeMicro,
                appLaunchId,
                sessionHandler.currentSession?.id,
                sessionHandler.currentCoreSessionId,
                isBackground
            )
        ) != -1L
    }

    /**
     * Does nothing when there is no current core session id, so active flows keep whatever core
     * session id they already had.
     */
    private fun updateCoreSessionIdForActiveFlowsIfPossible() {
        sessionHandler.currentCoreSessionId?.let {
            cacheHandler.setActiveFlowsCoreSessionId(it, appLaunchId)
        }
    }


    private fun trimAndUpdateFlowCounts(newSessionId: String, previousSessionId: String) {
        // The previous session's total count is recorded before it gets trimmed by the request limit
        updateSessionTotalAppFlowCount(previousSessionId)
        // Trims the previous session first, and only then trims by the store limit; that second
        // trim leaves the new session out.
        trimSessionByRequestLimitAndUpdateDroppedCount(previousSessionId)
        trimByStoreLimitExcludingSession(newSessionId)
    }

    private fun updateSessionTotalAppFlowCount(sessionId: String) {
        val totalFlowsCount = cacheHandler.getCount(sessionId)
        sessionMetaDataCacheHandler.setAppFlowTotalCount(sessionId, totalFlowsCount)
    }

    /**
     * A dropped count of 0 becomes null, so the session metadata and the log are touched only when
     * at least one flow was removed; a result of 3 is stored and logged as 3.
     */
    private fun trimSessionByRequestLimitAndUpdateDroppedCount(sessionId: String): Int? {
        val droppedFlowsCount =
            cacheHandler.trimByRequestLimitForSession(sessionId, configurations.requestLimit)
                .takeIf { it > 0 }
        droppedFlowsCount?.run {
            sessionMetaDataCacheHandler.setAppFlowDroppedCount(sessionId, droppedFlowsCount)
            logger.logDroppedFlows(droppedFlowsCount)
        }
        return droppedFlowsCount
    }

    private fun trimByStoreLimitExcludingSession(sessionId: String): Int =
        cacheHandler.trimByStoreLimitExcludingSession(sessionId, configurations.storeLimit)

    /**
     * An explicit previous id is used as given; otherwise it is looked up from the new session id,
     * and that lookup may yield null.
     */
    private fun getPreviousSessionId(previousSessionId: String?, newSessionId: String) = previousSessionId ?: sessionHandler.getPreviousSessionId(newSessionId)

    override fun start(
        name: String,
        timeStampMicro: Long,
        timeMicro: Long,
        isBackground: Boolean
    ): Boolean? = takeIf { configurations.enabled }
        ?.run { startAppFlow(name, timeStampMicro, timeMicro, isBackground) }

    override fun end(name: String, timeMicro: Long): Boolean? =
        takeIf { configurations.enabled }
            ?.run { cacheHandler.end(name, timeMicro, appLaunchId) > 0 }

    /**
     * Returns whether the gap exceeded the threshold, not whether any rows changed. With a
     * threshold of 5000, going from 1000 to 7000 gives 6000, so active flows are ended and true is
     * returned; a gap of exactly 5000 ends nothing and returns false.
     */
    override fun endActiveFlowsWithReason(fromTimeMillis: Long, toTimeMillis: Long, endReason: Int): Boolean? =
        takeIf { configurations.enabled }
            ?.run {
                (toTimeMillis - fromTimeMillis > configurations.idlingTimeThresholdMs)
                    .also { idlingTimeThresholdReached ->
                        if (idlingTimeThresholdReached)
                            cacheHandler.endActiveFlowsWithEndReason(appLaunchId, endReason)
                    }
            }

    override fun endWithReason(name: String, reason: Int): Boolean? =
        takeIf { configurations.enabled }?.run { cacheHandler.endWithReason(name, reason, appLaunchId) > 0 }

    override fun addAttribute(
        name: String,
        key: String,
        value: String
    ): Boolean? = takeIf { configurations.enabled }
        ?.run { cacheHandler.addAttribute(name, key, value, appLaunchId) != -1L }

    override fun updateAttributeValue(
        name: String,
        key: String,
        newValue: String
    ): Boolean? = takeIf { configurations.enabled }
        ?.run { cacheHandler.updateAttributeValue(name, key, newValue, appLaunchId) > 0 }

    override fun removeAttribute(name: String, key: String): Boolean? =
        takeIf { configurations.enabled }
            ?.run { cacheHandler.removeAttribute(name, key, appLaunchId) > 0 }

    override fun getAttributeCount(name: String): Int? =
        takeIf { configurations.enabled }
            ?.run { cacheHandler.getAttributeCount(name, appLaunchId) }

    override fun clear() = cacheHandler.clear()

    override fun updateCurrentSession(newSession: String): Int? =
        takeIf { configurations.enabled }
            ?.run {
                // Core session ids are written to active flows before those flows are moved, and
                // the result is the number of migrated rows.
                updateCoreSessionIdForActiveFlowsIfPossible()
                cacheHandler.migrateActiveFlows(newSession, appLaunchId)
            }

    override fun get(sessionId: String): List<AppFlowCacheModel> = cacheHandler.retrieve(sessionId)

    override fun trimAndUpdateCounts(newSessionId: String, previousSessionId: String?): Boolean? =
        takeIf { configurations.enabled }
            ?.run {
                // When no previous session id can be resolved, nothing is trimmed and false is
                // returned.
                getPreviousSessionId(previousSessionId, newSessionId)?.let { resolvedPreviousSessionId ->
                    trimAndUpdateFlowCounts(newSessionId, resolvedPreviousSessionId)
                    true
                } ?: false
            }

    override fun dropDanglingFlows() {
        takeIf { configurations.enabled }
            ?.run { cacheHandler.dropDanglingFLowsExcludingAppLaunch(appLaunchId) }
    }

    /**
     * True only when at least one active flow of this launch was updated.
     */
    override fun setActiveFlowsEndReason(reason: Int, isBackgroundFlagOverride: Boolean?): Boolean? =
        reason.takeIf { configurations.enabled }
            ?.let { cacheHandler.setActiveFlowsEndReason(reason, isBackgroundFlagOverride, appLaunchId) > 0 }

    override fun setActiveFlowsBackgroundFlag(isBackground: Boolean): Boolean? =
        cacheHandler.takeIf { configurations.enabled }
            ?.let { it.setActiveFlowsBackgroundState(isBackground, appLaunchId) > 0 }

    /**
     * Null when disabled, otherwise the cache's filtered subset of the given ids for this launch.
     */
    override fun filterUnReadyCoreSessionIds(sessionIds: List<String>): List<String>? =
        cacheHandler.takeIf { configurations.enabled }
            ?.filterUnReadyCoreSessionIds(sessionIds, appLaunchId)
}
