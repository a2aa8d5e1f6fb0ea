package com.instabug.apm.cache.handler.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel

/**
 * Stores UI traces in the apm_ui_traces table, keyed by the trace id.
 */
interface UiTraceCacheHandler {

    /**
     * Returns the row id, or -1 when the insert fails.
     */
    fun insert(model: UiTraceCacheModel): Long

    /**
     * Returns the number of updated rows.
     */
    fun update(model: UiTraceCacheModel): Int

    /**
     * Keeps the newest [limit] traces of the session and returns the number of dropped traces.
     */
    fun trimToLimit(sessionId: String, limit: Long): Int

    /**
     * Keeps the newest [limit] traces across all sessions and returns the number of dropped traces.
     */
    fun trimToLimit(limit: Long): Int

    /**
     * Removes traces left un-ended by sessions other than the given one.
     */
    fun clearPreviousUnEndedTraces(sessionId: String)

    /**
     * Deletes every stored UI trace of every session, ended or not, and ignores any limit.
     */
    fun removeAll()

    /**
     * Drops the UI hang data of every stored trace.
     */
    fun removeUiHangs()

    /**
     * Returns the ended traces of the session, each with its UI loading model and web view traces.
     */
    fun getUiTracesForSession(sessionId: String): List<UiTraceCacheModel>
}
