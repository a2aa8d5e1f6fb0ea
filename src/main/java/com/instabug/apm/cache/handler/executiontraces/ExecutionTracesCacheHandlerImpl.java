/*
 * Session execution traces are stored through the row mapping shared with the dangling table, plus
 * a session id column. Every statement opens the database through the DatabaseManager. On an
 * exception it logs and reports a non-fatal, then returns false, 0 or a partial list. One trim
 * works over the whole table and one works within a session. Both keep the rows with the highest
 * ids.
 */
package com.instabug.apm.cache.handler.executiontraces;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ExecutionTraceCacheModel;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

import static com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCursorUtils.COLUMN_DURATION;
import static com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCursorUtils.COLUMN_ID;

/**
 * Keeps session execution traces in apm_execution_traces, keyed by APM session id. A trace whose
 * duration is -1 has not ended. Trimming keeps the newest traces.
 */
public class ExecutionTracesCacheHandlerImpl implements ExecutionTracesCacheHandler {

    private static final String TABLE_NAME = "apm_execution_traces";
    private static final String COLUMN_SESSION_ID = "session_id";

    @NonNull
    private final DatabaseManager databaseManager;
    @NonNull
    private final Logger logger;

    public ExecutionTracesCacheHandlerImpl(@NonNull DatabaseManager databaseManager, @NonNull Logger logger) {
        this.databaseManager = databaseManager;
        this.logger = logger;
    }

    /**
     * The shared mapper has no session column, so the session id is added here. The method returns
     * false both when the insert yields -1 and when it throws.
     */
    @Override
    public boolean insertTrace(@NonNull String sessionId, @NonNull ExecutionTraceCacheModel trace) {
        try {
            ContentValues values = ExecutionTraceCursorUtils.toContentValues(trace);
            values.put(COLUMN_SESSION_ID, sessionId);
            return getDatabase().insert(TABLE_NAME, null, values) != -1;
        } catch (Exception e) {
            reportAndLog("inserting execution trace", e);
            return false;
        }
    }

    @Override
    public void removeAll() {
        try {
            getDatabase().delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            reportAndLog("removing all execution traces", e);
        }
    }

    /**
     * This deletes traces with a duration of -1 in every session at once.
     */
    @Override
    public void removeUnEndedTraces() {
        try {
            getDatabase().delete(TABLE_NAME, COLUMN_DURATION + " = ?", new String[]{"-1"});
        } catch (Exception e) {
            reportAndLog("removing un-ended execution traces", e);
        }
    }

    /**
     * Never returns null. The list is empty when nothing matches, and it holds the rows mapped so
     * far when a later row fails.
     */
    @Nullable
    @Override
    public List<ExecutionTraceCacheModel> getExecutionTracesForSession(String currentSessionId) {
        List<ExecutionTraceCacheModel> traces = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(TABLE_NAME, null, COLUMN_SESSION_ID + " = ?",
                new String[]{currentSessionId}, null, null, COLUMN_ID + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                traces.add(ExecutionTraceCursorUtils.toModel(cursor));
            }
        } catch (Exception e) {
            reportAndLog("reading session execution traces", e);
        }
        return traces;
    }

    /**
     * The whole table is counted regardless of session. Example: with a limit of 100 and 130 rows,
     * the 30 lowest ids are deleted, even if they all belong to one session.
     */
    @Override
    public void trimTracesToLimit(long limit) {
        try {
            getDatabase().delete(TABLE_NAME,
                    COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " + TABLE_NAME
                            + " ORDER BY " + COLUMN_ID + " DESC LIMIT ?)",
                    new String[]{String.valueOf(limit)});
        } catch (Exception e) {
            reportAndLog("trimming execution traces", e);
        }
    }

    /**
     * Returns how many of the session's traces were removed.
     */
    @Override
    public int trimTracesToLimit(String sessionId, long limit) {
        try {
            // Example: session S has traces with ids 2, 6 and 9, and the limit is 2. Id 2 is
            // deleted, and 1 is returned. The session id is bound for both the outer filter and
            // the subquery.
            return getDatabase().delete(TABLE_NAME,
                    COLUMN_SESSION_ID + " = ? AND " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM "
                            + TABLE_NAME + " WHERE " + COLUMN_SESSION_ID + " = ? ORDER BY " + COLUMN_ID
                            + " DESC LIMIT ?)",
                    new String[]{sessionId, sessionId, String.valueOf(limit)});
        } catch (Exception e) {
            reportAndLog("trimming session execution traces", e);
            return 0;
        }
    }

    @NonNull
    private SQLiteDatabaseWrapper getDatabase() {
        return databaseManager.openDatabase();
    }

    private void reportAndLog(@NonNull String operation, @NonNull Exception e) {
        String message = "DB execution a sql failed while " + operation;
        logger.logSDKError(message, e);
        IBGDiagnostics.reportNonFatal(e, message);
    }
}
