/*
 * Each fragment row is saved with the current app launch id read from appLaunchIdProvider at save
 * time. A row saved with a null session id is dangling. When a session starts,
 * migrateDanglingOccurrencesIfPossible gives that session the dangling rows of the current launch.
 * dropInvalidDanglingOccurrences deletes dangling rows whose launch id is missing or different.
 * Failures go through reportAndLog and return null, 0 or a partial list instead of throwing.
 */
package com.instabug.apm.cache.handler.fragments

import android.content.ContentValues
import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.SpanIDProvider
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/**
 * Keeps fragments in apm_fragment_spans; their events are removed with them. A fragment saved
 * without a session is dangling: it is kept with the id of the app launch it was captured in, so
 * only the dangling fragments of the current launch can move to a new session, and those of other
 * launches are dropped. Trimming keeps the newest fragments.
 */
internal class FragmentSpansCacheHandlerImpl(
    private val logger: Logger,
    private val databaseManager: DatabaseManager,
    private val appLaunchIdProvider: SpanIDProvider
) : FragmentSpansCacheHandler {

    /**
     * Every failure is both written to the SDK log and reported as a non-fatal, with the same
     * message.
     */
    private fun reportAndLog(operation: String, throwable: Throwable) {
        val message = "DB execution a sql failed while $operation"
        logger.logSDKError(message, throwable)
        IBGDiagnostics.reportNonFatal(throwable, message)
    }

    /**
     * A null session id is stored as NULL, which makes the row dangling. The method returns the
     * new row id, or null when the insert yields -1 or throws.
     */
    override fun saveFragment(fragmentSpans: FragmentSpans): Long? = try {
        val values = ContentValues().apply {
            put(COLUMN_NAME, fragmentSpans.name)
            put(COLUMN_SESSION_ID, fragmentSpans.sessionId)
            put(COLUMN_APP_LAUNCH_ID, appLaunchIdProvider.spanId)
        }
        databaseManager.openDatabase().insert(TABLE_NAME, null, values).takeIf { it != -1L }
    } catch (e: Exception) {
        reportAndLog("saving fragment spans", e)
        null
    }

    /**
     * The trim counts the whole table. With a limit of 50 and 60 rows, the 10 lowest ids are
     * deleted across all sessions.
     */
    override fun trimToLimit(limit: Int) {
        try {
            databaseManager.openDatabase().delete(
                TABLE_NAME,
                "$COLUMN_ID NOT IN (SELECT $COLUMN_ID FROM $TABLE_NAME ORDER BY $COLUMN_ID DESC LIMIT ?)",
                arrayOf(limit.toString())
            )
        } catch (e: Exception) {
            reportAndLog("trimming fragment spans", e)
        }
    }

    /**
     * The method returns the number of rows deleted, or null on failure. It does not return 0 on
     * failure the way the Java trace handlers do.
     */
    override fun trimToLimit(sessionId: String, limit: Int): Int? = try {
        databaseManager.openDatabase().delete(
            TABLE_NAME,
            "$COLUMN_SESSION_ID = ? AND $COLUMN_ID NOT IN (SELECT $COLUMN_ID FROM $TABLE_NAME " +
                "WHERE $COLUMN_SESSION_ID = ? ORDER BY $COLUMN_ID DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    } catch (e: Exception) {
        reportAndLog("trimming session fragment spans", e)
        null
    }

    override fun getFragmentsForSession(sessionID: String): List<FragmentSpansCacheModel> {
        val fragments = mutableListOf<FragmentSpansCacheModel>()
        try {
            // query may return a null cursor, which yields an empty list. use closes the cursor
            // even when mapping throws.
            databaseManager.openDatabase().query(
                TABLE_NAME, null, "$COLUMN_SESSION_ID = ?", arrayOf(sessionID),
                null, null, "$COLUMN_ID ASC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows are listed in id order, so fragments come back in the order they were
                    // saved.
                    fragments += FragmentSpansCacheModel(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                        name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                        sessionId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SESSION_ID))
                    )
                }
            }
        } catch (e: Exception) {
            reportAndLog("reading session fragment spans", e)
        }
        return fragments
    }

    override fun clearAll() {
        try {
            databaseManager.openDatabase().delete(TABLE_NAME, null, null)
        } catch (e: Exception) {
            reportAndLog("clearing fragment spans", e)
        }
    }

    /**
     * Example: rows (session NULL, launch A), (NULL, B) and (S1, A), with A as the current launch.
     * Only the first row gets the new session, and 1 is returned. Rows that already have a session
     * are never changed.
     */
    override fun migrateDanglingOccurrencesIfPossible(sessionId: String): Int = try {
        val values = ContentValues().apply { put(COLUMN_SESSION_ID, sessionId) }
        databaseManager.openDatabase().update(
            TABLE_NAME, values,
            "$COLUMN_SESSION_ID IS NULL AND $COLUMN_APP_LAUNCH_ID = ?",
            arrayOf(appLaunchIdProvider.spanId)
        )
    } catch (e: Exception) {
        reportAndLog("migrating dangling fragment spans", e)
        0
    }

    override fun dropInvalidDanglingOccurrences() {
        try {
            // The IS NULL test on the launch id is needed because, in SQL, != is never true
            // against NULL. Dangling rows saved without a launch id would otherwise survive every
            // drop.
            databaseManager.openDatabase().delete(
                TABLE_NAME,
                "$COLUMN_SESSION_ID IS NULL AND ($COLUMN_APP_LAUNCH_ID IS NULL OR $COLUMN_APP_LAUNCH_ID != ?)",
                arrayOf(appLaunchIdProvider.spanId)
            )
        } catch (e: Exception) {
            reportAndLog("dropping invalid dangling fragment spans", e)
        }
    }

    /**
     * These names are built into every statement, including the subqueries, so they must match the
     * table's columns.
     */
    private companion object {
        const val TABLE_NAME = "apm_fragment_spans"
        const val COLUMN_ID = "id"
        const val COLUMN_NAME = "name"
        const val COLUMN_SESSION_ID = "session_id"
        const val COLUMN_APP_LAUNCH_ID = "app_launch_id"
    }
}
