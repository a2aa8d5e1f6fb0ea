package com.instabug.apm.cache.handler.experiment

/**
 * Stores one list of experiments per APM session.
 */
internal interface ExperimentCacheHandler {

    /**
     * Returns the inserted row id, or -1 when nothing was stored.
     */
    fun addExperiments(experiments: List<String>, sessionId: String): Long

    /**
     * Returns an empty list when the session has no stored experiments.
     */
    fun getExperiments(sessionId: String): List<String>

    /**
     * Removes the experiments of every session.
     */
    fun clear()
}
