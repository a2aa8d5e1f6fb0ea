/*
 * Stores the timed spans recorded for a fragment and reads them back, with one table row per span.
 * saveEvents writes each event under the fragment row id that the caller supplies.
 * getEventsForFragment returns that fragment's rows ordered by their database id, which is the
 * order they were inserted. Database errors never reach the caller: both methods pass them to
 * reportAndLog, which writes them to the SDK log and reports them as non-fatal diagnostics.
 */
package com.instabug.apm.cache.handler.fragments

import android.content.ContentValues
import com.instabug.apm.cache.model.FragmentSpansEventCacheModel
import com.instabug.apm.fragment.model.FragmentSpansEvent
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/**
 * Keeps fragment span events in apm_fragment_spans_events, each linked to its fragment's row id;
 * they are removed with their fragment.
 */
internal class FragmentSpansEventsCacheHandlerImpl(
    private val logger: Logger,
    private val databaseManager: DatabaseManager
) : FragmentSpansEventsCacheHandler {

    /**
     * Shared error path for both methods. The operation text is appended to a fixed prefix, and
     * the same message goes to the logger and to diagnostics.
     */
    private fun reportAndLog(operation: String, throwable: Throwable) {
        val message = "DB execution a sql failed while $operation"
        logger.logSDKError(message, throwable)
        IBGDiagnostics.reportNonFatal(throwable, message)
    }

    override fun getEventsForFragment(fragmentId: Long): List<FragmentSpansEventCacheModel> {
        val events = mutableListOf<FragmentSpansEventCacheModel>()
        try {
            databaseManager.openDatabase().query(
                TABLE_NAME, null, "$COLUMN_FRAGMENT_ID = ?", arrayOf(fragmentId.toString()),
                null, null, "$COLUMN_ID ASC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Column indexes are looked up by name for every row. A missing column throws,
                    // which ends the loop and keeps only the events already read.
                    events += FragmentSpansEventCacheModel(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                        name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                        startTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_START_TIME)),
                        duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)),
                        fragmentId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_FRAGMENT_ID))
                    )
                }
            }
        } catch (e: Exception) {
            reportAndLog("reading fragment span events", e)
        }
        // After a failure this holds whatever was read before it, possibly nothing. A null cursor
        // from query also yields an empty list.
        return events
    }

    /**
     * Every event gets the same fragmentId, and the row id is left to the database. Each event is
     * inserted on its own, so a failure part way through keeps the rows already written.
     */
    override fun saveEvents(events: List<FragmentSpansEvent>, fragmentId: Long) {
        try {
            val database = databaseManager.openDatabase()
            events.forEach { event ->
                val values = ContentValues().apply {
                    put(COLUMN_NAME, event.name)
                    put(COLUMN_START_TIME, event.startTime)
                    put(COLUMN_DURATION, event.duration)
                    put(COLUMN_FRAGMENT_ID, fragmentId)
                }
                // Neither the returned row id nor a failed insert's result is checked.
                database.insert(TABLE_NAME, null, values)
            }
        } catch (e: Exception) {
            reportAndLog("saving fragment span events", e)
        }
    }

    private companion object {
        const val TABLE_NAME = "apm_fragment_spans_events"
        const val COLUMN_ID = "id"
        const val COLUMN_NAME = "name"
        const val COLUMN_START_TIME = "start_time"
        const val COLUMN_DURATION = "duration"
        const val COLUMN_FRAGMENT_ID = "fragment_id"
    }
}
