/*
 * Stores Compose span records in the apm_compose_spans SQLite table, keyed by session id, using a
 * database wrapper taken from the DatabaseManager on each call. Inserts turn a model and its
 * session id into ContentValues through the injected mapper, and reads hand the query cursor to
 * the injected parser. Trimming keeps only the rows with the largest span ids, either within one
 * session or across the whole table. Every public operation runs inside runCatching, so a database
 * error is logged and reported as a non-fatal, then replaced by a fallback value or ignored
 * instead of being thrown.
 */
package com.instabug.apm.compose.compose_spans.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

internal class ComposeSpansCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val modelContentValuesMapper: Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues>,
    private val cursorParser: Parser<Cursor, List<ComposeSpansCacheModel>>,
    private val logger: Logger,
) : ComposeSpansCacheHandler {
    private fun getDatabaseWrapper(): SQLiteDatabaseWrapper = databaseManager.openDatabase()

    /**
     * This is the shared failure path: it logs the throwable and also reports it as a non-fatal
     * diagnostic, both with the same message.
     */
    private fun reportAndLog(throwable: Throwable) {
        logger.logSDKErrorProtected("ComposeSpans Database error", throwable)
        IBGDiagnostics.reportNonFatal(throwable, "ComposeSpans Database error")
    }

    /**
     * Returns the row id from the wrapper's insert, or -1 when mapping or insertion throws.
     * ComposeSpansHandlerImpl.save treats -1 as not inserted.
     */
    override fun insert(
        model: ComposeSpansCacheModel,
        sessionId: String,
    ): Long =
        runCatching {
            getDatabaseWrapper().insert(
                TABLE_NAME,
                null,
                modelContentValuesMapper.map(Pair(model, sessionId)),
            )
        }.onFailure {
            reportAndLog(it)
        }.getOrElse { -1 }

    /**
     * A null result signals that the query or the parse failed.
     */
    override fun retrieve(sessionId: String): List<ComposeSpansCacheModel>? =
        runCatching {
            getDatabaseWrapper().query(
                TABLE_NAME,
                null,
                SELECT_BY_SESSION_ID_WHERE_CLAUSE,
                arrayOf(sessionId),
                null,
                null,
                null,
            ).use {
                // The use block closes the cursor after parsing, even when parse throws.
                cursorParser.parse(it)
            }
        }.onFailure {
            reportAndLog(it)
        }.getOrDefault(null)

    override fun trim(
        sessionId: String,
        limit: Int,
    ): Int =
        runCatching {
            // Deletes this session's rows whose span_id is not among the session's limit largest
            // span ids. The subquery's two placeholders follow the outer session placeholder, so
            // the args are session id, session id, limit. For example, with span ids 1 to 5 in the
            // session and limit 3, the subquery yields 5, 4 and 3, rows 1 and 2 are deleted, and 2
            // is returned. On failure the result is 0.
            val whereClause = "$COLUMN_SESSION_ID = ? AND $COLUMN_SPAN_ID NOT IN ($TRIM_SPANS)"
            getDatabaseWrapper().delete(
                TABLE_NAME,
                whereClause,
                arrayOf(sessionId, sessionId, limit.toString()),
            )
        }.onFailure {
            reportAndLog(it)
        }.getOrDefault(0)

    override fun trimAll(limit: Int) {
        runCatching {
            // This is the same rule applied to the whole table regardless of session: only the
            // limit largest span ids survive. Failures are only reported.
            val whereClause = "$COLUMN_SPAN_ID NOT IN ($TRIM_ALL_SPANS)"
            getDatabaseWrapper().delete(
                TABLE_NAME,
                whereClause,
                arrayOf(limit.toString()),
            )
        }.onFailure {
            reportAndLog(it)
        }
    }

    override fun clearAll() {
        runCatching {
            // A null where clause deletes every row in the table.
            getDatabaseWrapper().delete(
                TABLE_NAME,
                null,
                null,
            )
        }.onFailure {
            reportAndLog(it)
        }
    }

    /**
     * Zeroes the screen flag, start timestamp and duration on every row instead of deleting rows,
     * so the span records remain.
     */
    override fun clearScreenLoadingSegmentationData() {
        runCatching {
            val contentValues =
                ContentValues().apply {
                    put(COLUMN_SHOW_AS_SCREEN, 0)
                    put(COLUMN_START_TIMESTAMP_MICROS, 0)
                    put(COLUMN_DURATION_MICROS, 0)
                }

            getDatabaseWrapper().update(
                TABLE_NAME,
                contentValues,
                null,
                null,
            )
        }.onFailure {
            reportAndLog(it)
        }
    }

    companion object {
        private const val TABLE_NAME = "apm_compose_spans"
        private const val COLUMN_SESSION_ID = "session_id"
        private const val COLUMN_SPAN_ID = "span_id"
        private const val COLUMN_SHOW_AS_SCREEN = "show_as_screen"
        private const val COLUMN_START_TIMESTAMP_MICROS = "start_timestamp_micros"
        private const val COLUMN_DURATION_MICROS = "duration_micros"

        private const val SELECT_BY_SESSION_ID_WHERE_CLAUSE = "$COLUMN_SESSION_ID = ?"

        /**
         * The placeholder order here must match the argument array built in trim.
         */
        private const val TRIM_SPANS =
            "SELECT $COLUMN_SPAN_ID FROM $TABLE_NAME WHERE $COLUMN_SESSION_ID = ? ORDER BY $COLUMN_SPAN_ID DESC  LIMIT ?"

        private const val TRIM_ALL_SPANS =
            "SELECT $COLUMN_SPAN_ID FROM $TABLE_NAME ORDER BY $COLUMN_SPAN_ID DESC  LIMIT ?"
    }
}
