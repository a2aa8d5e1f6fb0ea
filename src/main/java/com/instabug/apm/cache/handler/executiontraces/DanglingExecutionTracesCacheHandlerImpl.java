/*
 * Execution traces recorded with no session are stored through the shared row mapping, with no
 * session column. ExecutionTracesMigrationHandlerImpl reads N ended traces, then removes N. Both
 * calls use the same ended filter and id order, so they match as long as no rows change between
 * them. Un-ended traces, whose duration is -1, are left out of both calls and can be purged apart.
 * Failures are logged, reported as non-fatal and swallowed.
 */
package com.instabug.apm.cache.handler.executiontraces;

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
 * Keeps execution traces captured while no session was running in
 * apm_dangling_execution_traces, oldest first. Ended traces are read and removed by count, the
 * oldest first, so a read of N followed by a removal of N removes exactly the traces read.
 */
public class DanglingExecutionTracesCacheHandlerImpl implements DanglingExecutionTracesCacheHandler {

    private static final String TABLE_NAME = "apm_dangling_execution_traces";
    /**
     * A duration of -1 marks a trace that has not ended. Reads and removals share this filter so
     * that both see the same set of rows.
     */
    private static final String ENDED_SELECTION = COLUMN_DURATION + " != -1";

    @NonNull
    private final DatabaseManager databaseManager;
    @NonNull
    private final Logger logger;

    public DanglingExecutionTracesCacheHandlerImpl(@NonNull DatabaseManager databaseManager, @NonNull Logger logger) {
        this.databaseManager = databaseManager;
        this.logger = logger;
    }

    @Override
    public boolean insertTrace(@NonNull ExecutionTraceCacheModel trace) {
        try {
            return getDatabase().insert(TABLE_NAME, null,
                    ExecutionTraceCursorUtils.toContentValues(trace)) != -1;
        } catch (Exception e) {
            reportAndLog("inserting dangling execution trace", e);
            return false;
        }
    }

    /**
     * The argument is the number of ended traces to read, as ExecutionTracesMigrationHandlerImpl
     * passes it.
     */
    @Nullable
    @Override
    public List<ExecutionTraceCacheModel> getEndedTraces(long count) {
        List<ExecutionTraceCacheModel> traces = new ArrayList<>();
        // Example: ids 1 (ended), 2 (duration -1), 3 (ended) and 4 (ended), with a count of 2. The
        // read returns 1 and 3, and removeEndedTraces(2) then deletes exactly those two, leaving 2
        // and 4.
        try (Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + ENDED_SELECTION
                + " ORDER BY " + COLUMN_ID + " ASC LIMIT ?", new String[]{String.valueOf(count)})) {
            // An exception while mapping a row returns the traces mapped so far, never null.
            while (cursor != null && cursor.moveToNext()) {
                traces.add(ExecutionTraceCursorUtils.toModel(cursor));
            }
        } catch (Exception e) {
            reportAndLog("reading ended dangling execution traces", e);
        }
        return traces;
    }

    /**
     * The argument is the number of the oldest ended traces to remove, as
     * ExecutionTracesMigrationHandlerImpl passes it.
     */
    @Override
    public void removeEndedTraces(long count) {
        try {
            // The limit sits in an IN subquery because SQLite's DELETE accepts ORDER BY and LIMIT
            // only in builds compiled to allow them.
            getDatabase().delete(TABLE_NAME,
                    COLUMN_ID + " IN (SELECT " + COLUMN_ID + " FROM " + TABLE_NAME + " WHERE " + ENDED_SELECTION
                            + " ORDER BY " + COLUMN_ID + " ASC LIMIT ?)",
                    new String[]{String.valueOf(count)});
        } catch (Exception e) {
            reportAndLog("removing ended dangling execution traces", e);
        }
    }

    @Override
    public void removeAll() {
        try {
            getDatabase().delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            reportAndLog("removing all dangling execution traces", e);
        }
    }

    @Override
    public void removeUnEndedTraces() {
        try {
            // Only traces that never ended are removed, so ended ones still wait for migration.
            getDatabase().delete(TABLE_NAME, COLUMN_DURATION + " = ?", new String[]{"-1"});
        } catch (Exception e) {
            reportAndLog("removing un-ended dangling execution traces", e);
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
