/*
 * Holds the SQL shared by two network log stores that differ only in their table names, which
 * subclasses pass to the constructor. Logs are written through toContentValues and read back
 * through fromCursor. Their attributes live in a separate table keyed by network_log_id, and
 * readLogs attaches them one log at a time. Deletions and column clears take a where clause and
 * act on the whole table when it is null. Every database access goes through openDatabase, and its
 * exception on a missing manager is caught and reported like any other database error.
 */
package com.instabug.apm.cache.handler.networklog;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.apm.networkinterception.APMNetworkLogWrapper;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the session and the dangling network log caches share: the same columns in two tables
 * (apm_network_log, apm_dangling_network_log), each with its attribute table. Every operation
 * catches and reports its database errors; reads then give null and inserts -1.
 */
abstract class NetworkLogTableHandler {

    /**
     * Column names shared by both log tables. fromCursor needs every one of them except session_id
     * to be present in any result it reads.
     */
    static final String COLUMN_ID = "id";
    static final String COLUMN_SESSION_ID = "session_id";
    static final String COLUMN_START_TIME = "start_time";
    static final String COLUMN_URL = "url";
    static final String COLUMN_METHOD = "method";
    static final String COLUMN_RESPONSE_CODE = "response_code";
    static final String COLUMN_REQUEST_HEADERS = "request_headers";
    static final String COLUMN_RESPONSE_HEADERS = "response_headers";
    static final String COLUMN_REQUEST_CONTENT_TYPE = "request_content_type";
    static final String COLUMN_RESPONSE_CONTENT_TYPE = "response_content_type";
    static final String COLUMN_DURATION = "duration";
    static final String COLUMN_ERROR_MESSAGE = "error_message";
    static final String COLUMN_REQUEST_BODY_SIZE = "request_body_size";
    static final String COLUMN_RESPONSE_BODY_SIZE = "response_body_size";
    static final String COLUMN_RADIO = "radio";
    static final String COLUMN_CARRIER = "carrier";
    static final String COLUMN_EXECUTED_IN_BACKGROUND = "executed_in_background";
    static final String COLUMN_GRAPHQL_QUERY_NAME = "graphql_query_name";
    static final String COLUMN_SERVER_SIDE_ERROR_MESSAGE = "server_side_error_message";
    static final String COLUMN_GRPC_METHOD_NAME = "grpc_method_name";
    static final String COLUMN_CLIENT_ERROR_CODE = "client_error_code";
    static final String COLUMN_IS_MODIFIED = "is_modified";
    static final String COLUMN_LATENCY_SPANS = "latency_spans";
    static final String COLUMN_EXTERNAL_TRACE_ID = "external_trace_id";
    static final String COLUMN_EXTERNAL_TRACE_START_TIMESTAMP_MILLIS = "external_trace_start_timestamp_millis";
    static final String COLUMN_W3C_TRACE_ID_CAPTURED = "w3c_trace_id_captured";
    static final String COLUMN_GENERATED_W3C_PID = "generated_w3c_pid";
    static final String COLUMN_GENERATED_W3C_TIMESTAMP_SECONDS = "generated_w3c_timestamp_seconds";
    static final String COLUMN_FULLY_GENERATED_W3C_TRACE_ID = "fully_generated_w3c_trace_id";
    static final String COLUMN_SYNCABLE_GENERATED_W3C_TRACE_ID = "syncable_generated_w3c_trace_id";
    static final String COLUMN_SYNCABLE_CAPTURED_W3C_TRACE_ID = "syncable_captured_w3c_trace_id";

    /**
     * Columns of the attribute tables. getTraceAttributes also orders these rows by the id column.
     */
    static final String ATTRIBUTE_COLUMN_NETWORK_LOG_ID = "network_log_id";
    static final String ATTRIBUTE_COLUMN_KEY = "key";
    static final String ATTRIBUTE_COLUMN_VALUE = "value";

    /**
     * A log has ended once it has a duration or failed.
     */
    static final String ENDED_SELECTION = "(" + COLUMN_DURATION + " > 0 OR " + COLUMN_ERROR_MESSAGE
            + " IS NOT NULL OR " + COLUMN_CLIENT_ERROR_CODE + " > 0)";

    /**
     * May be null. openDatabase then throws on each call, and every operation turns that into its
     * error result.
     */
    @Nullable
    private final DatabaseManager databaseManager;
    @NonNull
    final String table;
    @NonNull
    private final String attributesTable;
    /**
     * Package-visible so subclasses can write debug lines.
     */
    @NonNull
    final Logger apmLogger;

    NetworkLogTableHandler(@Nullable DatabaseManager databaseManager, @NonNull Logger apmLogger,
                           @NonNull String table, @NonNull String attributesTable) {
        this.databaseManager = databaseManager;
        this.apmLogger = apmLogger;
        this.table = table;
        this.attributesTable = attributesTable;
    }

    /**
     * @throws IllegalStateException when there is no database
     */
    @NonNull
    SQLiteDatabaseWrapper openDatabase() {
        // The exception lands in the calling operation's catch block, so that operation reports it
        // and returns its default instead of failing.
        if (databaseManager == null) throw new IllegalStateException("No database for network logs");
        return databaseManager.openDatabase();
    }

    /**
     * Writes the same fixed message to the SDK log and to non-fatal diagnostics.
     */
    void reportError(@NonNull Exception e) {
        apmLogger.logSDKError("DB execution a sql failed", e);
        IBGDiagnostics.reportNonFatal(e, "DB execution a sql failed");
    }

    /**
     * Returns the new row id from the database, or -1 when an exception was caught.
     */
    long insert(@Nullable String sessionId, @NonNull APMNetworkLog networkLog) {
        try {
            ContentValues values = toContentValues(networkLog);
            // With a null session id the column is left out, so the row gets the table's default
            // for session_id.
            if (sessionId != null) values.put(COLUMN_SESSION_ID, sessionId);
            return openDatabase().insert(table, null, values);
        } catch (Exception e) {
            reportError(e);
            return -1;
        }
    }

    /**
     * Overwrites every mapped column of the row whose id matches the log's id. The id and
     * session_id are not among the values, so they keep what is stored. If no row matches, nothing
     * changes and no error is reported.
     */
    void update(@NonNull APMNetworkLog networkLog) {
        try {
            openDatabase().update(table, toContentValues(networkLog), COLUMN_ID + " = ?",
                    new String[]{String.valueOf(networkLog.getId())});
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Deletes the logs that never ended.
     */
    void deleteUnEnded() {
        // Under SQL null rules, a row whose duration, error_message and client_error_code are all
        // NULL makes the condition NULL. Such a row is neither read as ended nor deleted here;
        // only rows where the condition is false are removed.
        delete("NOT " + ENDED_SELECTION, null);
    }

    /**
     * Returns the number of deleted rows, or 0 after a caught error. A null where clause deletes
     * every row.
     */
    int delete(@Nullable String where, @Nullable String[] args) {
        try {
            return openDatabase().delete(table, where, args);
        } catch (Exception e) {
            reportError(e);
            return 0;
        }
    }

    /**
     * Keeps the newest {@code limit} logs of the whole table.
     */
    void trimTable(long limit) {
        // The subquery picks the highest ids. For example, ids 1 to 10 with limit 3 keep 8, 9 and
        // 10 and delete seven rows. A limit of 0 empties the table, and in SQLite a negative limit
        // means no bound, so nothing is deleted.
        delete(COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " + table
                + " ORDER BY " + COLUMN_ID + " DESC LIMIT ?)", new String[]{String.valueOf(limit)});
    }

    /**
     * Sets the named columns to NULL on the matching rows, or on all rows when where is null. The
     * rows themselves stay.
     */
    void clearColumns(@Nullable String where, @NonNull String... columns) {
        try {
            ContentValues values = new ContentValues();
            for (String column : columns) values.putNull(column);
            openDatabase().update(table, values, where, null);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public void removeAll() {
        delete(null, null);
    }

    public void removeGraphQlData() {
        // Only the GraphQL columns are cleared; the logs stay.
        clearColumns(null, COLUMN_GRAPHQL_QUERY_NAME, COLUMN_SERVER_SIDE_ERROR_MESSAGE);
    }

    /**
     * gRPC logs are gRPC calls as a whole, so they go entirely.
     */
    public void removeGrpcData() {
        delete(COLUMN_GRPC_METHOD_NAME + " IS NOT NULL", null);
    }

    public void clearW3CExternalTraceIdCache() {
        // Clears every W3C trace column. The two methods below each clear only one syncable
        // column.
        clearColumns(null, COLUMN_W3C_TRACE_ID_CAPTURED, COLUMN_GENERATED_W3C_PID,
                COLUMN_GENERATED_W3C_TIMESTAMP_SECONDS, COLUMN_FULLY_GENERATED_W3C_TRACE_ID,
                COLUMN_SYNCABLE_GENERATED_W3C_TRACE_ID, COLUMN_SYNCABLE_CAPTURED_W3C_TRACE_ID);
    }

    public void clearGeneratedW3CExternalTraceIdCache() {
        clearColumns(null, COLUMN_SYNCABLE_GENERATED_W3C_TRACE_ID);
    }

    public void clearCapturedW3CExternalTraceIdCache() {
        clearColumns(null, COLUMN_SYNCABLE_CAPTURED_W3C_TRACE_ID);
    }

    public void clearNetworkSpansData() {
        // Drops the stored latency spans JSON from every log while keeping the logs.
        clearColumns(null, COLUMN_LATENCY_SPANS);
    }

    /**
     * Adds (or replaces) one attribute of a log; when {@code replacedKey} is given, the attribute
     * stored under that key is removed first.
     */
    void putAttribute(long networkLogId, @NonNull String key, @NonNull String value, @Nullable String replacedKey) {
        // The replaced key is deleted before the key itself, and the insert comes last. After
        // success the log has exactly one row for key and none for replacedKey. The three
        // statements run separately, so an exception after a delete leaves the old attribute gone
        // without the new one.
        try {
            SQLiteDatabaseWrapper database = openDatabase();
            String where = ATTRIBUTE_COLUMN_NETWORK_LOG_ID + " = ? AND " + ATTRIBUTE_COLUMN_KEY + " = ?";
            if (replacedKey != null) {
                database.delete(attributesTable, where, new String[]{String.valueOf(networkLogId), replacedKey});
            }
            database.delete(attributesTable, where, new String[]{String.valueOf(networkLogId), key});
            ContentValues values = new ContentValues();
            values.put(ATTRIBUTE_COLUMN_NETWORK_LOG_ID, networkLogId);
            values.put(ATTRIBUTE_COLUMN_KEY, key);
            values.put(ATTRIBUTE_COLUMN_VALUE, value);
            database.insert(attributesTable, null, values);
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Nullable
    public Map<String, String> getTraceAttributes(long networkLogId) {
        // Rows are read in id order into a HashMap. A later row with a repeated key overwrites an
        // earlier one, and the map keeps no order.
        try (Cursor cursor = openDatabase().query(attributesTable,
                new String[]{ATTRIBUTE_COLUMN_KEY, ATTRIBUTE_COLUMN_VALUE},
                ATTRIBUTE_COLUMN_NETWORK_LOG_ID + " = ?", new String[]{String.valueOf(networkLogId)},
                null, null, COLUMN_ID + " ASC")) {
            // A null cursor gives null, which readLogs treats like a failed attribute read.
            if (cursor == null) return null;
            Map<String, String> attributes = new HashMap<>();
            while (cursor.moveToNext()) {
                // Indexes 0 and 1 follow the projection: key, then value.
                attributes.put(cursor.getString(0), cursor.getString(1));
            }
            return attributes;
        } catch (Exception e) {
            reportError(e);
            return null;
        }
    }

    /**
     * The logs a query returns, oldest first, each with its attributes (null when it has none).
     */
    @Nullable
    List<APMNetworkLog> readLogs(@NonNull String sql, @Nullable String[] args) {
        // Works in two phases: all rows are mapped and the cursor is closed, then attributes are
        // fetched per log. A failure in the first phase discards everything and returns null. A
        // failed attribute read only leaves that log without attributes.
        List<APMNetworkLog> logs = new ArrayList<>();
        try (Cursor cursor = openDatabase().rawQuery(sql, args)) {
            // Null here signals a failed query, as distinct from an empty list when there are no
            // rows.
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                // fromCursor throws if a required column is missing, which sends the whole read to
                // the catch block.
                logs.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            reportError(e);
            return null;
        }
        for (APMNetworkLog log : logs) {
            Map<String, String> attributes = getTraceAttributes(log.getId());
            if (attributes != null && !attributes.isEmpty()) log.setAttributes(attributes);
        }
        return logs;
    }

    @NonNull
    private static ContentValues toContentValues(@NonNull APMNetworkLog log) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_START_TIME, log.getStartTime());
        values.put(COLUMN_URL, log.getUrl());
        values.put(COLUMN_METHOD, log.getMethod());
        values.put(COLUMN_RESPONSE_CODE, log.getResponseCode());
        values.put(COLUMN_REQUEST_HEADERS, log.getRequestHeaders());
        values.put(COLUMN_RESPONSE_HEADERS, log.getResponseHeaders());
        values.put(COLUMN_REQUEST_CONTENT_TYPE, log.getRequestContentType());
        values.put(COLUMN_RESPONSE_CONTENT_TYPE, log.getResponseContentType());
        values.put(COLUMN_DURATION, log.getTotalDuration());
        values.put(COLUMN_ERROR_MESSAGE, log.getErrorMessage());
        values.put(COLUMN_REQUEST_BODY_SIZE, log.getRequestBodySize());
        values.put(COLUMN_RESPONSE_BODY_SIZE, log.getResponseBodySize());
        values.put(COLUMN_RADIO, log.getRadio());
        values.put(COLUMN_CARRIER, log.getCarrier());
        values.put(COLUMN_EXECUTED_IN_BACKGROUND, log.getExecutedInBackground() ? 1 : 0);
        values.put(COLUMN_GRAPHQL_QUERY_NAME, log.getGraphQlQueryName());
        values.put(COLUMN_SERVER_SIDE_ERROR_MESSAGE, log.getServerSideErrorMessage());
        values.put(COLUMN_GRPC_METHOD_NAME, log.getGrpcMethodName());
        values.put(COLUMN_CLIENT_ERROR_CODE, log.getClientErrorCode());
        values.put(COLUMN_IS_MODIFIED, log.isModified() ? 1 : 0);
        values.put(COLUMN_LATENCY_SPANS, log.getLatencySpansJsonString());
        values.put(COLUMN_EXTERNAL_TRACE_ID, log.getExternalTraceId());
        values.put(COLUMN_EXTERNAL_TRACE_START_TIMESTAMP_MILLIS, log.getExternalTraceStartTimestampMillis());
        Boolean w3cCaptured = log.isW3CTraceIdCaptured();
        // Keeps three states: NULL when unknown, otherwise 1 or 0.
        values.put(COLUMN_W3C_TRACE_ID_CAPTURED, w3cCaptured == null ? null : (w3cCaptured ? 1 : 0));
        values.put(COLUMN_GENERATED_W3C_PID, log.getGeneratedW3CPid());
        values.put(COLUMN_GENERATED_W3C_TIMESTAMP_SECONDS, log.getGeneratedW3CTimestampSeconds());
        values.put(COLUMN_FULLY_GENERATED_W3C_TRACE_ID, log.getFullyGeneratedW3CTraceId());
        values.put(COLUMN_SYNCABLE_GENERATED_W3C_TRACE_ID, log.getSyncableGeneratedW3CTraceId());
        values.put(COLUMN_SYNCABLE_CAPTURED_W3C_TRACE_ID, log.getSyncableCapturedW3CTraceId());
        return values;
    }

    @NonNull
    private static APMNetworkLog fromCursor(@NonNull Cursor cursor) {
        // Reads build an APMNetworkLogWrapper, which is returned as an APMNetworkLog.
        APMNetworkLogWrapper log = new APMNetworkLogWrapper();
        log.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        // session_id is optional: when the result has no such column the session id stays unset.
        // Every other column must be present.
        int sessionIdIndex = cursor.getColumnIndex(COLUMN_SESSION_ID);
        if (sessionIdIndex != -1) log.setSessionId(cursor.getString(sessionIdIndex));
        log.setStartTime(getLong(cursor, COLUMN_START_TIME));
        log.setUrl(getString(cursor, COLUMN_URL));
        log.setMethod(getString(cursor, COLUMN_METHOD));
        log.setResponseCode(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE_CODE)));
        log.setRequestHeaders(getString(cursor, COLUMN_REQUEST_HEADERS));
        log.setResponseHeaders(getString(cursor, COLUMN_RESPONSE_HEADERS));
        log.setRequestContentType(getString(cursor, COLUMN_REQUEST_CONTENT_TYPE));
        log.setResponseContentType(getString(cursor, COLUMN_RESPONSE_CONTENT_TYPE));
        log.setTotalDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)));
        log.setErrorMessage(getString(cursor, COLUMN_ERROR_MESSAGE));
        log.setRequestBodySize(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_BODY_SIZE)));
        log.setResponseBodySize(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE_BODY_SIZE)));
        log.setRadio(getString(cursor, COLUMN_RADIO));
        log.setCarrier(getString(cursor, COLUMN_CARRIER));
        // Only a stored 1 reads as true; 0 or any other number reads as false.
        log.setExecutedInBackground(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EXECUTED_IN_BACKGROUND)) == 1);
        log.setGraphQlQueryName(getString(cursor, COLUMN_GRAPHQL_QUERY_NAME));
        log.setServerSideErrorMessage(getString(cursor, COLUMN_SERVER_SIDE_ERROR_MESSAGE));
        log.setGrpcMethodName(getString(cursor, COLUMN_GRPC_METHOD_NAME));
        log.setClientErrorCode(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CLIENT_ERROR_CODE)));
        log.setModified(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_MODIFIED)) == 1);
        log.setLatencySpansJsonString(getString(cursor, COLUMN_LATENCY_SPANS));
        log.setExternalTraceId(getLong(cursor, COLUMN_EXTERNAL_TRACE_ID));
        log.setExternalTraceStartTimestampMillis(getLong(cursor, COLUMN_EXTERNAL_TRACE_START_TIMESTAMP_MILLIS));
        Long w3cCaptured = getLong(cursor, COLUMN_W3C_TRACE_ID_CAPTURED);
        // NULL stays null, 1 gives true, and any other number gives false.
        log.setW3CTraceIdCaptured(w3cCaptured == null ? null : w3cCaptured == 1);
        log.setGeneratedW3CPid(getLong(cursor, COLUMN_GENERATED_W3C_PID));
        log.setGeneratedW3CTimestampSeconds(getLong(cursor, COLUMN_GENERATED_W3C_TIMESTAMP_SECONDS));
        log.setFullyGeneratedW3CTraceId(getString(cursor, COLUMN_FULLY_GENERATED_W3C_TRACE_ID));
        log.setSyncableGeneratedW3CTraceId(getString(cursor, COLUMN_SYNCABLE_GENERATED_W3C_TRACE_ID));
        log.setSyncableCapturedW3CTraceId(getString(cursor, COLUMN_SYNCABLE_CAPTURED_W3C_TRACE_ID));
        return log;
    }

    /**
     * Gives null for a SQL NULL instead of leaving the conversion to the cursor.
     */
    @Nullable
    private static String getString(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Does the same for numbers: NULL becomes null rather than 0.
     */
    @Nullable
    private static Long getLong(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }
}
