/*
 * Persists a session's experiment names as a serialized blob in the apm_experiment table and reads
 * them back. The injected two-way mapper encodes the list to bytes on write and decodes the bytes
 * on read, so both directions must agree for rows already stored. Every public method opens the
 * database itself, and it logs and reports exceptions as non-fatal instead of throwing, returning
 * a fallback value.
 */
package com.instabug.apm.cache.handler.experiment

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.map.TwoWayMapper

internal class ExperimentCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: Logger,
    private val mapper: TwoWayMapper<List<String>, ByteArray>
) : ExperimentCacheHandler {

    private fun getContentValue(
        experiments: List<String>,
        sessionId: String
    ): ContentValues {
        val cv = ContentValues()
        cv.put("session_id", sessionId)
        cv.put("experiment_array", mapper.mapForwards(experiments))

        return cv
    }

    /**
     * Decodes only the first row, so later rows for the same session are ignored; use closes the
     * cursor even if decoding throws.
     */
    private fun getExperiments(cursor: Cursor): List<String> {

        return cursor.use { c ->
            if (c.moveToFirst()) {
                val blob = c.getBlob(c.getColumnIndex("experiment_array"))
                mapper.mapBackwards(blob)
            } else {
                emptyList()
            }
        }
    }

    override fun addExperiments(experiments: List<String>, sessionId: String): Long {
        // Yields -1 when opening the database or inserting throws, so a negative result means
        // failure.
        return try {
            val db = databaseManager.openDatabase()
            db.insertWithOnConflict(
                "apm_experiment",
                null,
                getContentValue(experiments, sessionId)
            )
        } catch (e: Exception) {
            logger.logSDKError("DB execution a sql failed", e)
            IBGDiagnostics.reportNonFatal(e, "DB execution a sql failed")
            -1L
        }
    }

    override fun getExperiments(sessionId: String): List<String> {
        try {
            val db = databaseManager.openDatabase()
            val columns = arrayOf("experiment_array")
            val selection = "session_id = ?"
            val selectionArgs = arrayOf(sessionId)
            val cursor = db.query(
                "apm_experiment",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null
            )
            // A null cursor, no matching row or an exception all end in an empty list, so callers
            // cannot tell a failure from a session without experiments.
            cursor?.let { return getExperiments(it) }
        } catch (e: Exception) {
            logger.logSDKError("DB execution a sql failed", e)
            IBGDiagnostics.reportNonFatal(e, "DB execution a sql failed")
        }

        return emptyList()
    }

    override fun clear() {
        try {
            val db = databaseManager.openDatabase()
            // No selection is passed, so rows of every session are targeted.
            db.delete(
                "apm_experiment",
                null,
                null
            )
        } catch (e: Exception) {
            logger.logSDKError("DB execution a sql failed", e)
            IBGDiagnostics.reportNonFatal(e, "DB execution a sql failed")
        }
    }
}
