/*
 * Stores web view trace rows in the "apm_web_view_trace" table and reads them back, using the
 * mapper to turn a model plus its UI trace id into ContentValues and the parser to turn a cursor
 * into models. Each public call runs its database work inside runCatching. A thrown error is
 * logged, reported as a non-fatal and replaced by a fallback: -1 for insert, null for retrieve and
 * the session lookup, 0 for both trims, and nothing for clearAll. Trimming keeps only the rows
 * with the highest ids, either within one session or across the whole table.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.content.ContentValues
import android.database.Cursor

import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModelCursorParser
import com.instabug.apm.webview.webview_trace.model.WebViewsCacheContentValuesMapper
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

/**
 * Handler responsible for saving APM WebViewTraces into the cache DB instance
 * and retrieving them from the DB
 *
 */
internal class APMWebViewTraceCacheHandlerImpl @JvmOverloads constructor(
    private val databaseManager: DatabaseManager,
    private val logger: Logger,
    private val modelContentValuesMapper:
        Mapper<Pair<WebViewCacheModel, Long>, ContentValues> = WebViewsCacheContentValuesMapper(),
    private val cursorParser:
        Parser<Cursor, List<WebViewCacheModel>?> = WebViewCacheModelCursorParser(),
) : APMWebViewTraceCacheHandler {

    /**
     * The getter calls openDatabase on every access, so trim, which reads it twice, asks the
     * manager twice.
     */
    private val databaseWrapper: SQLiteDatabaseWrapper
        get() = databaseManager.openDatabase()

    /**
     * This clause removes a session's web view rows except the newest ones. Its three placeholders
     * are bound in trim as session id, session id, limit, in that order.
     */
    private val trimmingWhereClause: String
        get() {
            val columnWebViewTraceId = "apm_web_view_trace" + "." + "id"

            val columnUiTrace = "apm_ui_traces" + "." + "id"
            val columnWebViewTraceUiTraceId =
                "apm_web_view_trace" + "." + "ui_trace_id"

            val columnUiTraceSessionId = "apm_ui_traces" + "." + "session_id"
            // This subquery selects every UI trace id of the session and takes the first
            // placeholder.
            val uiTraceIdsBySessionId = "SELECT " + "id" + " " +
                "FROM " + "apm_ui_traces" + " " +
                "WHERE " + "session_id" + " = ? "

            // This subquery selects the session's web view row ids, highest first, capped at the
            // limit, and takes the second and third placeholders. For example, with ids 3, 7 and 9
            // and a limit of 2, it keeps 9 and 7, so only row 3 is deleted.
            val limitedIdsWebViewTraceIdsBySessionId = "SELECT " + columnWebViewTraceId + " " +
                "FROM " + "apm_web_view_trace" + " " +
                "INNER JOIN " + "apm_ui_traces" + " " +
                "ON " + columnWebViewTraceUiTraceId + " = " + columnUiTrace + " " +
                "WHERE " + columnUiTraceSessionId + " = ? " +
                "ORDER BY " + columnWebViewTraceId + " DESC " +
                " LIMIT ?"

            return "ui_trace_id" + " IN (" + uiTraceIdsBySessionId + ") " +
                "AND " + "id" + " NOT IN (" + limitedIdsWebViewTraceIdsBySessionId + ")"
        }

    /**
     * The cursor is closed by use. The result is null when there is no row or no session_id
     * column.
     */
    private fun Cursor.getUiTraceSessionId(): String? = use { cursor ->
        if (cursor.moveToFirst()) {
            cursor.getColumnIndex("session_id")
                .takeIf { it >= 0 }
                ?.let { cursor.getString(it) }
        } else {
            null
        }
    }

    private fun Throwable.reportAndLog(message: String = "APM WebViewTraces Database error") {
        logger.logSDKErrorProtected(message, this)
        IBGDiagnostics.reportNonFatal(this, message)
    }

    override fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long = databaseWrapper.runCatching {
        val mappedModel = modelContentValuesMapper.map(webViewModel to uiTraceId)
        insert(
            "apm_web_view_trace",
            null,
            mappedModel
        )
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(-1)

    override fun retrieve(uiTraceId: Long): List<WebViewCacheModel>? = databaseWrapper.runCatching {
        val cursor = query(
            "apm_web_view_trace",
            null,
            "ui_trace_id" + " = ?",
            arrayOf(uiTraceId.toString()),
            null,
            null,
            null
        )
        // The use block closes the cursor after parsing, even if the parser throws.
        cursor.use {
            cursorParser.parse(it)
        }
    }.onFailure {
        it.reportAndLog()
    }.getOrNull()

    override fun trim(sessionId: String, limit: Int): Int = databaseWrapper.runCatching {
        databaseWrapper.delete(
            "apm_web_view_trace",
            trimmingWhereClause,
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(0)

    /**
     * This keeps the `limit` highest ids across all sessions. With a limit of 0, the subquery
     * returns no ids, so every row is deleted.
     */
    override fun trimAll(limit: Int): Int = databaseWrapper.runCatching {
        val trimmingAllWhereClause =
            "id" + " NOT IN (" +
                "SELECT " + "id" + " " +
                "FROM " + "apm_web_view_trace" + " " +
                "ORDER BY " + "id" + " DESC " +
                " LIMIT ?" +
                ")"
        databaseWrapper.delete(
            "apm_web_view_trace",
            trimmingAllWhereClause,
            arrayOf(limit.toString())
        )
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(0)

    override fun getSessionIdForUiTrace(uiTraceId: Long): String? = databaseWrapper.runCatching {
        val cursor = query(
            "apm_ui_traces",
            arrayOf("session_id"),
            "id" + " = ?",
            arrayOf(uiTraceId.toString()),
            null,
            null,
            null
        )
        // If query returns a null cursor, the result is null and no error is reported.
        cursor?.getUiTraceSessionId()
    }.onFailure {
        it.reportAndLog()
    }.getOrDefault(null)

    /**
     * After a failure is reported, the caller gets no other signal.
     */
    override fun clearAll() {
        databaseWrapper.runCatching {
            delete("apm_web_view_trace", null, null)
        }.onFailure {
            it.reportAndLog()
        }
    }
}
