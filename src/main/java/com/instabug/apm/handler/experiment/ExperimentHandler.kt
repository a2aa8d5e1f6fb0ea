/*
 * Declares per-session storing and reading of experiments, plus clearing them all.
 */
package com.instabug.apm.handler.experiment

internal interface ExperimentHandler {
    fun storeExperimentsAsync(sessionId: String)
    fun getSessionExperimentsAsync(sessionId: String): List<String>?
    fun clearAllExperimentsAsync()
}
