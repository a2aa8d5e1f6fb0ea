/*
 * Stores web view trace cache entries in the apm_web_view_trace table, where each entry is linked
 * to a row of apm_ui_traces through ui_trace_id. Every operation opens the database through the
 * manager and runs one insert, query or delete inside runCatching. On failure it logs and reports
 * the error, then returns a fallback: -1 for insert, null for reads, 0 for deletes, nothing for
 * clear. The mapper turns a model and its UI trace id into column values, and the parser turns a
 * query cursor back into models.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.webview.webview_trace.model.CacheEntryValuesMapper
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModelParser
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

/**
 * Database adapter for Web View Trace persistence
 *
 * Provides CRUD operations using mapper and parser.
 */
internal class WebViewTraceDatabase(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger,
    private val mapper: Mapper<Pair<WebViewCacheModel, Long>, ContentValues> = CacheEntryValuesMapper(),
    private val parser: Parser<Cursor, List<WebViewCacheModel>> = WebViewCacheModelParser()
) : TraceStore {
    private fun getDatabase(): SQLiteDatabaseWrapper =
        databaseManager.openDatabase()

    /**
     * Builds the where clause with three placeholders, in order: the session id for the outer IN,
     * the session id for the inner join, and the LIMIT. It matches rows whose UI trace belongs to
     * the session, except that session's newest rows by id. Example: session rows with ids 1 to 5
     * and a limit of 2 match ids 1, 2 and 3.
     */
    private fun buildSessionQuery(): String {
        val traceColumn = "apm_web_view_trace.id"
        val uiTracesIdColumn = "apm_ui_traces.id"
        val uiTraceIdColumn = "apm_web_view_trace.ui_trace_id"
        val uiTracesSessionIdColumn = "apm_ui_traces.session_id"

        return "ui_trace_id IN (SELECT id FROM apm_ui_traces WHERE session_id = ? )" +
            " AND id NOT IN (" +
            "SELECT $traceColumn FROM apm_web_view_trace" +
            " INNER JOIN apm_ui_traces ON $uiTraceIdColumn = $uiTracesIdColumn" +
            " WHERE $uiTracesSessionIdColumn = ? ORDER BY $traceColumn DESC  LIMIT ?" +
            ")"
    }

    /**
     * Closes the cursor on every path. Returns null when there is no row or no session_id column.
     */
    private fun readSessionId(cursor: Cursor): String? {
        return try {
            if (!cursor.moveToFirst()) {
                null
            } else {
                cursor.getColumnIndex("session_id")
                    .takeIf { it >= 0 }
                    ?.let { cursor.getString(it) }
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * Both logs and reports a non-fatal, so the callers return their fallback instead of throwing.
     */
    private fun reportError(e: Throwable) {
        logger.error("APM WebViewTraces Database error", e)
        IBGDiagnostics.reportNonFatal(e, "APM WebViewTraces Database error")
    }

    /**
     * Returns the inserted row id, or -1 when the insert throws or yields null.
     */
    override fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long {
        val database = getDatabase()
        return runCatching {
            database.insert(
                "apm_web_view_trace",
                null,
                mapper.map(webViewModel to uiTraceId)
            )
        }.onFailure { reportError(it) }.getOrNull() ?: -1
    }

    override fun getByTraceId(traceId: Long): List<WebViewCacheModel>? {
        val database = getDatabase()
        return runCatching {
            database.query(
                "apm_web_view_trace",
                null,
                "ui_trace_id = ?",
                arrayOf(traceId.toString()),
                null,
                null,
                null
            ).use { cursor ->
                parser.parse(cursor)
            }
        }.onFailure { reportError(it) }.getOrNull()
    }

    /**
     * The argument order must match the placeholders in buildSessionQuery. A count of 0 gives
     * LIMIT 0, which keeps no rows, so every row of the session is deleted.
     */
    override fun deleteBySession(sessionId: String, count: Int): Int {
        getDatabase()
        return runCatching {
            getDatabase().delete(
                "apm_web_view_trace",
                buildSessionQuery(),
                arrayOf(sessionId, sessionId, count.toString())
            )
        }.onFailure { reportError(it) }.getOrNull() ?: 0
    }

    /**
     * Keeps only the count rows with the highest ids across the whole table, whatever their
     * session.
     */
    override fun deleteAllButLatest(count: Int): Int {
        getDatabase()
        return runCatching {
            val sessionQuery =
                "id NOT IN (SELECT id FROM apm_web_view_trace ORDER BY id DESC  LIMIT ?)"
            getDatabase().delete(
                "apm_web_view_trace",
                sessionQuery,
                arrayOf(count.toString())
            )
        }.onFailure { reportError(it) }.getOrNull() ?: 0
    }

    /**
     * Returns null when the query returns null, finds no row, or fails.
     */
    override fun getSessionId(uiTraceId: Long): String? {
        val database = getDatabase()
        return runCatching {
            database.query(
                "apm_ui_traces",
                arrayOf("session_id"),
                "id = ?",
                arrayOf(uiTraceId.toString()),
                null,
                null,
                null
            )?.let(::readSessionId)
        }.onFailure { reportError(it) }.getOrNull()
    }

    /**
     * Deletes every row of the table, and only reports a failure.
     */
    override fun clear() {
        val database = getDatabase()
        runCatching {
            database.delete("apm_web_view_trace", null, null)
        }.onFailure {
            reportError(it)
        }
    }
}
