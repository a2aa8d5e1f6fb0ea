package com.instabug.apm.handler.experiment

import com.instabug.apm.cache.handler.experiment.ExperimentCacheHandler
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.threading.PoolProvider

/**
 * Stores the app's current experiments for a session while the experiments feature is enabled.
 * Only the newest experiments up to the per-request limit are stored; the session's metadata keeps
 * how many there were, so the dropped ones can be counted. Storing and clearing run in order on
 * one background task queue; reading runs on the caller's thread.
 */
internal class ExperimentHandlerImpl(
    private val experimentCacheHandler: ExperimentCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger
) : ExperimentHandler {

    override fun storeExperimentsAsync(sessionId: String) {
        // Store and clear share one key, so they run in the order they were posted.
        PoolProvider.postOrderedIOTask(EXPERIMENTS_TASK_KEY) {
            // Checked when the task runs, not when it is posted.
            if (!configurationProvider.isExperimentsFeatureEnabled) return@postOrderedIOTask
            val experiments = InstabugCore.getExperiments()
            if (experiments.isEmpty()) return@postOrderedIOTask
            // Keeps the last entries up to the limit; a limit of 0 stores none and a negative one
            // throws. E.g. 12 experiments with a limit of 10 store 10, record a total of 12 and
            // log 2 dropped.
            val storedExperiments = experiments.takeLast(configurationProvider.experimentsLimitPerRequest)
            // -1 means the insert failed; then the total count is not recorded.
            if (experimentCacheHandler.addExperiments(storedExperiments, sessionId) != -1L) {
                sessionMetaDataCacheHandler.setExperimentsTotalCount(sessionId, experiments.size)
                val droppedCount = experiments.size - storedExperiments.size
                if (droppedCount > 0) {
                    logger.logSDKDebug("$droppedCount experiments dropped for session $sessionId by the request limit")
                }
            }
        }
    }

    /**
     * Runs on the caller's thread despite its name.
     */
    override fun getSessionExperimentsAsync(sessionId: String): List<String>? =
        experimentCacheHandler.getExperiments(sessionId)

    override fun clearAllExperimentsAsync() {
        PoolProvider.postOrderedIOTask(EXPERIMENTS_TASK_KEY) {
            experimentCacheHandler.clear()
        }
    }

    private companion object {
        const val EXPERIMENTS_TASK_KEY = "apm_experiments"
    }
}
