package com.instabug.apm.cache.handler.experiment

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.map.TwoWayMapper

class ExperimentCacheHandler(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger,
    private val mapper: TwoWayMapper<List<ApmExperiment>, ByteArray>
) : ExperimentCache {

    private fun toContentValues(
        experiments: List<ApmExperiment>,
        sessionId: String
    ): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("session_id", sessionId)
        // The whole list is stored as one blob, so reading it back depends on the same mapper's
        // mapBackwards.
        contentValues.put("experiment_array", mapper.mapForwards(experiments))
        return contentValues
    }

    private fun parseExperiments(cursor: Cursor): List<ApmExperiment> {
        cursor.use {
            // Only the first matching row is read, so any further rows for the same session are
            // ignored; no row yields an empty list.
            return if (cursor.moveToFirst()) {
                val experiments =
                    cursor.getBlob(it.getColumnIndex("experiment_array"))
                        .run { mapper.mapBackwards(this) }
                experiments
            } else {
                emptyList()
            }
        }
    }

    override fun insertExperiments(experiments: List<ApmExperiment>, sessionId: String): Long {
        try {
            val db = databaseManager.openDatabase()
            val contentValues = toContentValues(experiments, sessionId)
            // The conflict strategy is left to the database manager's own overload; on failure the
            // method returns -1, the same value SQLite uses for a rejected insert.
            return db.insertWithOnConflict(
                "apm_experiment",
                null,
                contentValues
            )
        } catch (e: Exception) {
            // Errors are logged and reported rather than thrown, so callers must check for -1.
            logger.error("DB execution a sql failed", e)
            IBGDiagnostics.reportNonFatal(e, "DB execution a sql failed")
            return -1L
        }
    }

    override fun getExperiments(sessionId: String): List<ApmExperiment> {
        try {
            databaseManager.openDatabase()
                .query(
                    "apm_experiment",
                    arrayOf("experiment_array"),
                    "session_id = ?",
                    arrayOf(sessionId),
                    null,
                    null,
                    null
                )?.apply {
                    // Returning from inside apply skips the fallback below; a null cursor from
                    // query falls through to the empty list.
                    return parseExperiments(this)
                }
        } catch (e: Exception) {
            logger.error("DB execution a sql failed", e)
            IBGDiagnostics.reportNonFatal(e, "DB execution a sql failed")
        }
        return emptyList()
    }

    /**
     * Passing a null where clause deletes every stored experiment row for all sessions, not just
     * one.
     */
    override fun clear() {
        try {
            databaseManager.openDatabase().delete("apm_experiment", null, null)
        } catch (e: Exception) {
            logger.error("DB execution a sql failed", e)
            IBGDiagnostics.reportNonFatal(e, "DB execution a sql failed")
        }
    }
}
