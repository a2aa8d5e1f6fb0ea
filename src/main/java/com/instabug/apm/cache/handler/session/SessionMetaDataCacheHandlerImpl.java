/*
 * Persists each APM session's per-feature counters as one SQLite row and routes the interface's
 * many feature methods through three shared helpers. addToCount reads a column and writes back the
 * sum, setCount overwrites one column, and resetCounts zeroes a total/dropped column pair in every
 * row. addSessionMetaData must run first for a session, because the helpers only update an
 * existing row and never insert one. Every database call goes through getDatabase, and every
 * failure is caught, logged and reported as a non-fatal, so callers get false, null or no effect
 * instead of an exception.
 */
package com.instabug.apm.cache.handler.session;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.SessionMetaData;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;

/**
 * Keeps the counts in apm_session_meta_data, one row per APM session, removed with the session.
 * Adding to a count of a session that has no row changes nothing. Each change reads and writes
 * the row under this instance's lock.
 */
public class SessionMetaDataCacheHandlerImpl implements SessionMetaDataCacheHandler {

    /**
     * The column names below must match the table's columns; getSessionMetaData looks up each one
     * by name, and one missing column fails the whole read.
     */
    private static final String TABLE_NAME = "apm_session_meta_data";
    private static final String COLUMN_SESSION_ID = "session_id";
    private static final String COLUMN_APP_LAUNCHES_TOTAL_COUNT = "app_launches_total_count";
    private static final String COLUMN_APP_LAUNCHES_DROPPED_COUNT = "app_launches_dropped_count";
    private static final String COLUMN_NETWORK_LOGS_TOTAL_COUNT = "network_logs_total_count";
    private static final String COLUMN_NETWORK_LOGS_DROPPED_COUNT = "network_logs_dropped_count";
    private static final String COLUMN_TRACES_TOTAL_COUNT = "traces_total_count";
    private static final String COLUMN_TRACES_DROPPED_COUNT = "traces_dropped_count";
    private static final String COLUMN_UI_TRACES_TOTAL_COUNT = "ui_traces_total_count";
    private static final String COLUMN_UI_TRACES_DROPPED_COUNT = "ui_traces_dropped_count";
    private static final String COLUMN_FRAGMENT_SPANS_TOTAL_COUNT = "fragment_spans_total_count";
    private static final String COLUMN_FRAGMENT_SPANS_DROPPED_COUNT = "fragment_spans_dropped_count";
    private static final String COLUMN_COMPOSE_SPANS_TOTAL_COUNT = "compose_spans_total_count";
    private static final String COLUMN_COMPOSE_SPANS_DROPPED_COUNT = "compose_spans_dropped_count";
    private static final String COLUMN_WEB_VIEW_TRACES_TOTAL_COUNT = "web_view_traces_total_count";
    private static final String COLUMN_WEB_VIEW_TRACES_DROPPED_COUNT = "web_view_traces_dropped_count";
    private static final String COLUMN_EXPERIMENTS_TOTAL_COUNT = "experiments_total_count";
    private static final String COLUMN_APP_FLOW_TOTAL_COUNT = "app_flow_total_count";
    private static final String COLUMN_APP_FLOW_DROPPED_COUNT = "app_flow_dropped_count";

    /**
     * Reached through getDatabase on every access; this class keeps no database handle of its own.
     */
    @NonNull
    private final DatabaseManager databaseManager;
    /**
     * Receives the SDK error for each caught failure, next to the non-fatal diagnostics report.
     */
    @NonNull
    private final Logger logger;

    public SessionMetaDataCacheHandlerImpl(@NonNull DatabaseManager databaseManager, @NonNull Logger logger) {
        this.databaseManager = databaseManager;
        this.logger = logger;
    }

    @Override
    public synchronized boolean addSessionMetaData(@NonNull String sessionId) {
        // Only the session id goes into the row, so every count starts from the table's column
        // default. The result is true when the insert returns a row id and false when it returns
        // -1 or throws.
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SESSION_ID, sessionId);
            return getDatabase().insertWithOnConflict(TABLE_NAME, null, values) != -1;
        } catch (Exception e) {
            reportAndLog("adding session meta data", e);
            return false;
        }
    }

    @Nullable
    @Override
    public synchronized SessionMetaData getSessionMetaData(@NonNull String sessionId) {
        // Selects every column of the session's row. A null cursor or no matching row gives null,
        // and if several rows match, only the first is read. Try-with-resources closes the cursor
        // on every path, including the early return.
        try (Cursor cursor = getDatabase().query(TABLE_NAME, null, COLUMN_SESSION_ID + " = ?",
                new String[]{sessionId}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            SessionMetaData metaData = new SessionMetaData();
            // Each count is found by column name through getInt; a missing column throws, and the
            // catch below turns that into null rather than a partly filled object.
            metaData.setAppLaunchesTotalCount(getInt(cursor, COLUMN_APP_LAUNCHES_TOTAL_COUNT));
            metaData.setAppLaunchesDroppedCount(getInt(cursor, COLUMN_APP_LAUNCHES_DROPPED_COUNT));
            metaData.setNetworkLogsTotalCount(getInt(cursor, COLUMN_NETWORK_LOGS_TOTAL_COUNT));
            metaData.setNetworkLogsDroppedCount(getInt(cursor, COLUMN_NETWORK_LOGS_DROPPED_COUNT));
            metaData.setExecutionTracesTotalCount(getInt(cursor, COLUMN_TRACES_TOTAL_COUNT));
            metaData.setExecutionTracesDroppedCount(getInt(cursor, COLUMN_TRACES_DROPPED_COUNT));
            metaData.setUiTracesTotalCount(getInt(cursor, COLUMN_UI_TRACES_TOTAL_COUNT));
            metaData.setUiTracesDroppedCount(getInt(cursor, COLUMN_UI_TRACES_DROPPED_COUNT));
            metaData.setFragmentSpansTotalCount(getInt(cursor, COLUMN_FRAGMENT_SPANS_TOTAL_COUNT));
            metaData.setFragmentSpansDroppedCount(getInt(cursor, COLUMN_FRAGMENT_SPANS_DROPPED_COUNT));
            metaData.setComposeSpansTotalCount(getInt(cursor, COLUMN_COMPOSE_SPANS_TOTAL_COUNT));
            metaData.setComposeSpansDroppedCountRequestLimit(getInt(cursor, COLUMN_COMPOSE_SPANS_DROPPED_COUNT));
            metaData.setWebViewTracesTotalCount(getInt(cursor, COLUMN_WEB_VIEW_TRACES_TOTAL_COUNT));
            metaData.setWebViewTracesDroppedCountRequestLimit(getInt(cursor, COLUMN_WEB_VIEW_TRACES_DROPPED_COUNT));
            metaData.setExperimentsTotalCount(getInt(cursor, COLUMN_EXPERIMENTS_TOTAL_COUNT));
            metaData.setAppFlowTotalCount(getInt(cursor, COLUMN_APP_FLOW_TOTAL_COUNT));
            metaData.setAppFlowDroppedCountRequestLimit(getInt(cursor, COLUMN_APP_FLOW_DROPPED_COUNT));
            return metaData;
        } catch (Exception e) {
            reportAndLog("reading session meta data", e);
            return null;
        }
    }

    /**
     * The feature methods below only pick their column and call addToCount, setCount or
     * resetCounts, which take the instance lock.
     */
    @Override
    public void addToAppLaunchesTotalCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_APP_LAUNCHES_TOTAL_COUNT, count);
    }

    @Override
    public void addToAppLaunchesDroppedCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_APP_LAUNCHES_DROPPED_COUNT, count);
    }

    @Override
    public void resetAppLaunchesCounts() {
        resetCounts(COLUMN_APP_LAUNCHES_TOTAL_COUNT, COLUMN_APP_LAUNCHES_DROPPED_COUNT);
    }

    @Override
    public void addToTracesTotalCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_TRACES_TOTAL_COUNT, count);
    }

    @Override
    public void addToTracesDroppedCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_TRACES_DROPPED_COUNT, count);
    }

    @Override
    public void resetTracesCounts() {
        resetCounts(COLUMN_TRACES_TOTAL_COUNT, COLUMN_TRACES_DROPPED_COUNT);
    }

    @Override
    public void addToNetworkLogsTotalCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_NETWORK_LOGS_TOTAL_COUNT, count);
    }

    @Override
    public void addToNetworkLogsDroppedCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_NETWORK_LOGS_DROPPED_COUNT, count);
    }

    @Override
    public void resetNetworkLogsCounts() {
        resetCounts(COLUMN_NETWORK_LOGS_TOTAL_COUNT, COLUMN_NETWORK_LOGS_DROPPED_COUNT);
    }

    @Override
    public boolean addToUITracesTotalCount(@NonNull String sessionId, int count) {
        // Unlike the other add methods, this one passes on addToCount's result, so the caller can
        // tell whether the session had a row to update.
        return addToCount(sessionId, COLUMN_UI_TRACES_TOTAL_COUNT, count);
    }

    @Override
    public void addToUITracesDroppedCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_UI_TRACES_DROPPED_COUNT, count);
    }

    @Override
    public void resetUITracesCounts() {
        resetCounts(COLUMN_UI_TRACES_TOTAL_COUNT, COLUMN_UI_TRACES_DROPPED_COUNT);
    }

    @Override
    public void addToFragmentSpansTotalCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_FRAGMENT_SPANS_TOTAL_COUNT, count);
    }

    @Override
    public void addToFragmentSpansDroppedCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_FRAGMENT_SPANS_DROPPED_COUNT, count);
    }

    @Override
    public void resetFragmentSpansCounts() {
        resetCounts(COLUMN_FRAGMENT_SPANS_TOTAL_COUNT, COLUMN_FRAGMENT_SPANS_DROPPED_COUNT);
    }

    @Override
    public void addToComposeSpansTotalCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_COMPOSE_SPANS_TOTAL_COUNT, count);
    }

    @Override
    public void addToComposeSpansDroppedCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_COMPOSE_SPANS_DROPPED_COUNT, count);
    }

    @Override
    public void resetComposeSpansCounts() {
        resetCounts(COLUMN_COMPOSE_SPANS_TOTAL_COUNT, COLUMN_COMPOSE_SPANS_DROPPED_COUNT);
    }

    @Override
    public void addToWebViewTracesTotalCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_WEB_VIEW_TRACES_TOTAL_COUNT, count);
    }

    @Override
    public void addToWebViewTracesDroppedCount(@NonNull String sessionId, int count) {
        addToCount(sessionId, COLUMN_WEB_VIEW_TRACES_DROPPED_COUNT, count);
    }

    @Override
    public void resetWebViewTracesCounts() {
        resetCounts(COLUMN_WEB_VIEW_TRACES_TOTAL_COUNT, COLUMN_WEB_VIEW_TRACES_DROPPED_COUNT);
    }

    /**
     * The set methods overwrite the stored value: calling setAppFlowTotalCount(id, 4) twice leaves
     * 4, while calling addToAppLaunchesTotalCount(id, 4) twice raises the stored count by 8.
     */
    @Override
    public void setAppFlowTotalCount(@NonNull String sessionId, int count) {
        setCount(sessionId, COLUMN_APP_FLOW_TOTAL_COUNT, count);
    }

    @Override
    public void setAppFlowDroppedCount(@NonNull String sessionId, int count) {
        setCount(sessionId, COLUMN_APP_FLOW_DROPPED_COUNT, count);
    }

    @Override
    public void setExperimentsTotalCount(@NonNull String sessionId, int count) {
        setCount(sessionId, COLUMN_EXPERIMENTS_TOTAL_COUNT, count);
    }

    /**
     * Returns true when the session's row was updated.
     */
    private synchronized boolean addToCount(@NonNull String sessionId, @NonNull String column, int count) {
        // The read and the write are separate statements, so the synchronized modifier is what
        // stops two concurrent adds on this instance from both reading the same old value.
        try {
            SQLiteDatabaseWrapper database = getDatabase();
            int current;
            // Reads only the target column of the session's row. With no row, the method returns
            // false before any update, so counts for an unknown session are discarded. The inner
            // try closes the cursor before the update runs.
            try (Cursor cursor = database.query(TABLE_NAME, new String[]{column}, COLUMN_SESSION_ID + " = ?",
                    new String[]{sessionId}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) return false;
                current = cursor.getInt(0);
            }
            ContentValues values = new ContentValues();
            // Example: traces_total_count holds 3 and count is 2, so 5 is written; a negative
            // count lowers the stored value.
            values.put(column, current + count);
            // True only when the update changed at least one row.
            return database.update(TABLE_NAME, values, COLUMN_SESSION_ID + " = ?", new String[]{sessionId}) > 0;
        } catch (Exception e) {
            reportAndLog("adding to " + column, e);
            return false;
        }
    }

    /**
     * Overwrites the column without reading it first. A session with no row gets no update and no
     * error, and the number of updated rows is not returned.
     */
    private synchronized void setCount(@NonNull String sessionId, @NonNull String column, int count) {
        try {
            ContentValues values = new ContentValues();
            values.put(column, count);
            getDatabase().update(TABLE_NAME, values, COLUMN_SESSION_ID + " = ?", new String[]{sessionId});
        } catch (Exception e) {
            reportAndLog("setting " + column, e);
        }
    }

    /**
     * With no where clause, both columns drop to 0 in every session's row at once, and the other
     * features' counts stay unchanged; on an empty table nothing is updated.
     */
    private synchronized void resetCounts(@NonNull String totalColumn, @NonNull String droppedColumn) {
        try {
            ContentValues values = new ContentValues();
            values.put(totalColumn, 0);
            values.put(droppedColumn, 0);
            getDatabase().update(TABLE_NAME, values, null, null);
        } catch (Exception e) {
            reportAndLog("resetting " + totalColumn + " and " + droppedColumn, e);
        }
    }

    /**
     * Looks up the index by name, so the reads in getSessionMetaData do not depend on column
     * order; getColumnIndexOrThrow throws IllegalArgumentException for an unknown name.
     */
    private static int getInt(@NonNull Cursor cursor, @NonNull String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    @NonNull
    private SQLiteDatabaseWrapper getDatabase() {
        // Asks the manager for the database on each call instead of keeping it, so every helper
        // uses whatever openDatabase returns at that moment.
        return databaseManager.openDatabase();
    }

    private void reportAndLog(@NonNull String operation, @NonNull Exception e) {
        // The same message goes to the SDK logger and to the non-fatal report, for example "DB
        // execution a sql failed while adding to traces_total_count", so both point to the failing
        // step.
        String message = "DB execution a sql failed while " + operation;
        logger.logSDKError(message, e);
        IBGDiagnostics.reportNonFatal(e, message);
    }
}
