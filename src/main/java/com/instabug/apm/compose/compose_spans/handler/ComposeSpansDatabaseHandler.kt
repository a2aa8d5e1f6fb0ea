/*
 * Persists compose span rows in a single SQLite table and reads, trims and clears them per session
 * or across all sessions. Each operation opens the database through the manager inside
 * runCatching. A failure is logged, reported as a non-fatal and replaced by a fallback result: -1
 * for an insert, null for a read, 0 for a session trim, and nothing for the other operations.
 */
package com.instabug.apm.compose.compose_spans.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

private const val TABLE_NAME = "apm_compose_spans"

/**
 * Database handler for managing compose spans data.
 * This class implements the [ComposeSpansCacheHandler] interface to provide methods for inserting, retrieving, updating and deleting compose spans from the database.
 */
internal class ComposeSpansDatabaseHandler(
    private val databaseManager: DatabaseManager,
    private val modelContentValuesMapper: Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues>,
    private val cursorParser: Parser<Cursor, List<ComposeSpansCacheModel>>,
    private val logger: InternalLogger
): ComposeSpansCacheHandler {

    private fun getDatabase(): SQLiteDatabaseWrapper {
        return databaseManager.openDatabase()
    }

    private fun logDatabaseError(throwable: Throwable) {
        logger.logException("ComposeSpans Database error", throwable)
        IBGDiagnostics.reportNonFatal(
            throwable, "ComposeSpans Database error"
        )
    }

    /**
     * The model and session id are mapped together into one row, so the session id is stored
     * beside the span fields, and -1 signals a failed insert.
     */
    override fun insertComposeSpan(model: ComposeSpansCacheModel, sessionId: String): Long {
        return runCatching {
            getDatabase().insert(
                TABLE_NAME,
                null,
                modelContentValuesMapper.map(Pair(model, sessionId))
            )
        }
            .onFailure {
                logDatabaseError(it)
            }
            .getOrDefault(-1)
    }

    /**
     * The return inside cursor.use leaves the function directly because runCatching is inline. use
     * closes the cursor even if parsing throws, and that exception still reaches onFailure, so the
     * result is null.
     */
    override fun getComposeSpans(sessionId: String): List<ComposeSpansCacheModel>? {
        return runCatching {
            val cursor = getDatabase().query(
                TABLE_NAME,
                null,
                "session_id = ?",
                arrayOf(sessionId),
                null,
                null,
                null
            )
            cursor.use {
                return cursorParser.parse(cursor)
            }
        }.onFailure { logDatabaseError(it) }.getOrNull()
    }

    /**
     * Keeps the session's maxSpans rows with the highest span_id and deletes the rest. For
     * example, with span_ids 1 to 5 and maxSpans 3, the subquery picks 5, 4 and 3, so rows 1 and 2
     * are deleted and 2 is returned. A maxSpans of 0 deletes every row of the session.
     */
    override fun deleteOldSpans(sessionId: String, maxSpans: Int): Int {
        return runCatching {
            // Delete spans beyond the maxSpans limit for this session
            val whereClause = "session_id = ? AND span_id NOT IN (" +
                    "SELECT span_id FROM $TABLE_NAME WHERE session_id = ? ORDER BY span_id DESC " +
                    " LIMIT ?)"
            return getDatabase().delete(
                TABLE_NAME,
                whereClause,
                arrayOf(sessionId, sessionId, maxSpans.toString())
            )
        }.onFailure {
            logDatabaseError(it)
        }.getOrDefault(0)
    }

    /**
     * Runs the same trim without the session filter, so the newest limit rows across all sessions
     * survive; the deleted count is not returned.
     */
    override fun deleteSpansBeyondLimit(limit: Int) {
        runCatching {
            val whereClause = "span_id NOT IN (" +
                    "SELECT span_id FROM $TABLE_NAME ORDER BY span_id DESC " +
                    " LIMIT ?)"
            getDatabase().delete(TABLE_NAME, whereClause, arrayOf(limit.toString()))

        }.onFailure {
            logDatabaseError(it)
        }
    }

    override fun deleteAllSpans() {
        runCatching {
            getDatabase().delete(TABLE_NAME, null, null)
        }.onFailure {
            logDatabaseError(it)
        }
    }

    /**
     * There is no where clause, so every row keeps its span data but has its screen flag, start
     * time and duration set to 0.
     */
    override fun clearSpanDurations() {
        runCatching {
            val values = ContentValues().apply {
                put("show_as_screen", 0)
                put("start_timestamp_micros", 0)
                put("duration_micros", 0)
            }
            getDatabase().update(TABLE_NAME, values, null, null)
        }.onFailure {
            logDatabaseError(it)
        }
    }
}
