/*
 * Every method opens the database through getDatabase and catches every exception. It logs and
 * reports the exception through reportAndLog, then returns null, 0 or an empty list. The query
 * methods share querySessions, which assembles a raw SELECT, and toModel, which maps a row back to
 * a SessionCacheModel. IN lists for several ids come from placeholders. Ordering by session_id
 * ascending gives oldest first; descending gives newest first.
 */
package com.instabug.apm.cache.handler.session;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.model.common.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps APM sessions in apm_session_table. The APM session id is the row's session_id (an
 * increasing integer), so "next" and "previous" follow the order sessions were started in. A new
 * session gets sync status {@link #SYNC_STATUS_NOT_READY}; the sync marks the sessions it sends
 * with {@link #SYNC_STATUS_READY_TO_BE_SENT} and deletes them by that status once sent.
 */
public class SessionCacheHandlerImpl implements SessionCacheHandler {

    /**
     * Stored in the sync_status column. Note that ready is 0 and not-ready is 1.
     */
    public static final int SYNC_STATUS_READY_TO_BE_SENT = 0;
    public static final int SYNC_STATUS_NOT_READY = 1;

    private static final String TABLE_NAME = "apm_session_table";
    private static final String COLUMN_SESSION_ID = "session_id";
    private static final String COLUMN_CORE_SESSION_ID = "core_session_id";
    private static final String COLUMN_CORE_SESSION_VERSION = "core_session_version";
    private static final String COLUMN_OS = "os";
    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_APP_VERSION = "app_version";
    private static final String COLUMN_STARTED_AT = "started_at";
    private static final String COLUMN_START_NANO_TIME = "start_nano_time";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_TERMINATION_CODE = "termination_code";
    private static final String COLUMN_SYNC_STATUS = "sync_status";
    /**
     * Written as the core version of every inserted session; update writes whatever version the
     * model holds.
     */
    private static final String CORE_SESSION_VERSION = "V3";

    @NonNull
    private final DatabaseManager databaseManager;
    @NonNull
    private final Logger logger;

    public SessionCacheHandlerImpl(@NonNull DatabaseManager databaseManager, @NonNull Logger logger) {
        this.databaseManager = databaseManager;
        this.logger = logger;
    }

    @Nullable
    @Override
    public SessionCacheModel insert(@NonNull Session session) {
        // Neither session_id, duration nor termination code is written here. Duration and
        // termination code are filled later by update or updateEndReason.
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_CORE_SESSION_ID, session.getId());
            values.put(COLUMN_CORE_SESSION_VERSION, CORE_SESSION_VERSION);
            values.put(COLUMN_OS, session.getOs());
            values.put(COLUMN_UUID, session.getUuid());
            values.put(COLUMN_APP_VERSION, session.getAppVersion());
            values.put(COLUMN_STARTED_AT, session.getStartTimestampMicros());
            values.put(COLUMN_START_NANO_TIME, session.getStartNanoTime());
            values.put(COLUMN_SYNC_STATUS, SYNC_STATUS_NOT_READY);
            long id = getDatabase().insert(TABLE_NAME, null, values);
            // A result of -1 means the row was not written, so no model is built.
            if (id == -1) return null;
            // The model's id is the returned row id as text. The model mirrors the written values
            // and leaves duration and termination code unset.
            SessionCacheModel model = new SessionCacheModel(String.valueOf(id), session.getId());
            model.setOs(session.getOs());
            model.setUuid(session.getUuid());
            model.setAppVersion(session.getAppVersion());
            model.setStartTimestampMicros(session.getStartTimestampMicros());
            model.setStartNanoTime(session.getStartNanoTime());
            model.setSyncStatus(SYNC_STATUS_NOT_READY);
            return model;
        } catch (Exception e) {
            reportAndLog("inserting APM session", e);
            return null;
        }
    }

    @Override
    public int update(@NonNull SessionCacheModel sessionCacheModel) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_CORE_SESSION_ID, sessionCacheModel.getCoreId());
            values.put(COLUMN_CORE_SESSION_VERSION, sessionCacheModel.getCoreVersion());
            values.put(COLUMN_OS, sessionCacheModel.getOs());
            values.put(COLUMN_UUID, sessionCacheModel.getUuid());
            values.put(COLUMN_APP_VERSION, sessionCacheModel.getAppVersion());
            values.put(COLUMN_STARTED_AT, sessionCacheModel.getStartTimestampMicros());
            values.put(COLUMN_START_NANO_TIME, sessionCacheModel.getStartNanoTime());
            values.put(COLUMN_DURATION, sessionCacheModel.getDuration());
            values.put(COLUMN_TERMINATION_CODE, sessionCacheModel.getTerminationStatusCode());
            values.put(COLUMN_SYNC_STATUS, sessionCacheModel.getSyncStatus());
            return getDatabase().update(TABLE_NAME, values, COLUMN_SESSION_ID + " = ?",
                    new String[]{sessionCacheModel.getId()});
        } catch (Exception e) {
            reportAndLog("updating APM session", e);
            return 0;
        }
    }

    @NonNull
    @Override
    public List<SessionCacheModel> queryByCoreIds(@NonNull List<String> coreIds) {
        // An empty list returns an empty result without running a query.
        if (coreIds.isEmpty()) return new ArrayList<>();
        // For example, three ids give "core_session_id IN (?,?,?)", with each id bound in order.
        return querySessions(COLUMN_CORE_SESSION_ID + " IN " + placeholders(coreIds.size()),
                coreIds.toArray(new String[0]), COLUMN_SESSION_ID + " ASC", null);
    }

    @Override
    public void deleteByCoreIds(@NonNull List<String> coreIds) {
        // An empty list has nothing to delete, so no statement runs.
        if (coreIds.isEmpty()) return;
        try {
            getDatabase().delete(TABLE_NAME, COLUMN_CORE_SESSION_ID + " IN " + placeholders(coreIds.size()),
                    coreIds.toArray(new String[0]));
        } catch (Exception e) {
            reportAndLog("deleting APM sessions by core ids", e);
        }
    }

    @NonNull
    @Override
    public List<SessionCacheModel> getReadyToBeSentSessions() {
        // Returns only rows marked ready, oldest first. An empty list also stands for a failed
        // query.
        return querySessions(COLUMN_SYNC_STATUS + " = ?",
                new String[]{String.valueOf(SYNC_STATUS_READY_TO_BE_SENT)}, COLUMN_SESSION_ID + " ASC", null);
    }

    /**
     * The first session started after the one with the given APM session id.
     */
    @Nullable
    @Override
    public SessionCacheModel getNextSession(String sessionId) {
        // For example, with session ids 4, 7 and 9, "7" gives session 9 and "9" gives null. The
        // limit "1" keeps only the nearest session.
        List<SessionCacheModel> sessions = querySessions(COLUMN_SESSION_ID + " > ?",
                new String[]{sessionId}, COLUMN_SESSION_ID + " ASC", "1");
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /**
     * The given ids are APM session ids, as the sync passes them.
     */
    @Override
    public void changeSessionSyncStatus(@NonNull List<String> sessionIds, int syncStatus) {
        // An empty list changes nothing.
        if (sessionIds.isEmpty()) return;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SYNC_STATUS, syncStatus);
            getDatabase().update(TABLE_NAME, values, COLUMN_SESSION_ID + " IN " + placeholders(sessionIds.size()),
                    sessionIds.toArray(new String[0]));
        } catch (Exception e) {
            reportAndLog("changing APM sessions sync status", e);
        }
    }

    @Override
    public void deleteSessionsBySyncStatus(int status) {
        try {
            // Deletes every row that has the given status.
            getDatabase().delete(TABLE_NAME, COLUMN_SYNC_STATUS + " = ?", new String[]{String.valueOf(status)});
        } catch (Exception e) {
            reportAndLog("deleting APM sessions by sync status", e);
        }
    }

    /**
     * The session started just before the latest session with the given core session id.
     */
    @Nullable
    @Override
    public SessionCacheModel getPreviousSession(String coreId) {
        // The subquery finds the highest session_id with that core id, and the outer query takes
        // the highest id below it. For example, sessions 3 (core A), 5 (core B) and 6 (core B)
        // give 5 for core B. An unknown core id makes the subquery NULL, the comparison matches
        // nothing, and null is returned.
        List<SessionCacheModel> sessions = querySessions(
                COLUMN_SESSION_ID + " < (SELECT " + COLUMN_SESSION_ID + " FROM " + TABLE_NAME
                        + " WHERE " + COLUMN_CORE_SESSION_ID + " = ? ORDER BY " + COLUMN_SESSION_ID + " DESC LIMIT 1)",
                new String[]{coreId}, COLUMN_SESSION_ID + " DESC", "1");
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /**
     * The session's duration becomes the given end timestamp (microseconds) less its start.
     */
    @Override
    public int updateEndReason(@NonNull String sessionId, long timestamp, int endReason) {
        // Reads started_at first and computes the duration in Java, so the read and the write are
        // two separate statements.
        try {
            SQLiteDatabaseWrapper database = getDatabase();
            // -1 marks a missing row; a stored started_at of -1 is treated the same way.
            long startedAt = -1;
            try (Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_STARTED_AT},
                    COLUMN_SESSION_ID + " = ?", new String[]{sessionId}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    startedAt = cursor.getLong(0);
                }
            }
            // With no matching row, the method returns 0 without writing anything.
            if (startedAt == -1) return 0;
            ContentValues values = new ContentValues();
            // For example, started_at 1,000,000 and timestamp 1,250,000 store a duration of
            // 250,000.
            values.put(COLUMN_DURATION, timestamp - startedAt);
            values.put(COLUMN_TERMINATION_CODE, endReason);
            return database.update(TABLE_NAME, values, COLUMN_SESSION_ID + " = ?", new String[]{sessionId});
        } catch (Exception e) {
            reportAndLog("updating APM session end reason", e);
            return 0;
        }
    }

    /**
     * Keeps the latest maxLimit sessions and removes the older ones.
     */
    @Override
    public int trimSessions(int maxLimit) {
        // Returns the number of sessions removed. For example, sessions 3, 5 and 6 with maxLimit 2
        // delete session 3 and return 1. A maxLimit of 0 deletes all sessions.
        try {
            return getDatabase().delete(TABLE_NAME,
                    COLUMN_SESSION_ID + " NOT IN (SELECT " + COLUMN_SESSION_ID + " FROM " + TABLE_NAME
                            + " ORDER BY " + COLUMN_SESSION_ID + " DESC LIMIT ?)",
                    new String[]{String.valueOf(maxLimit)});
        } catch (Exception e) {
            reportAndLog("trimming APM sessions", e);
            return 0;
        }
    }

    @NonNull
    private List<SessionCacheModel> querySessions(@NonNull String selection, @NonNull String[] selectionArgs,
                                                  @NonNull String orderBy, @Nullable String limit) {
        List<SessionCacheModel> sessions = new ArrayList<>();
        // The limit is written into the SQL text, while selection values stay bound arguments.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + selection + " ORDER BY " + orderBy
                + (limit != null ? " LIMIT " + limit : "");
        // A null cursor gives an empty list. After an exception, the sessions read before it are
        // returned.
        try (Cursor cursor = getDatabase().rawQuery(sql, selectionArgs)) {
            while (cursor != null && cursor.moveToNext()) {
                sessions.add(toModel(cursor));
            }
        } catch (Exception e) {
            reportAndLog("querying APM sessions", e);
        }
        return sessions;
    }

    @NonNull
    private static SessionCacheModel toModel(@NonNull Cursor cursor) {
        // Both ids are read as text. A missing column throws, which stops the read in
        // querySessions.
        SessionCacheModel model = new SessionCacheModel(
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SESSION_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CORE_SESSION_ID)));
        model.setCoreVersion(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CORE_SESSION_VERSION)));
        model.setOs(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_OS)));
        model.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UUID)));
        model.setAppVersion(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APP_VERSION)));
        model.setStartTimestampMicros(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STARTED_AT)));
        model.setStartNanoTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_START_NANO_TIME)));
        model.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)));
        model.setTerminationStatusCode(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TERMINATION_CODE)));
        model.setSyncStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SYNC_STATUS)));
        return model;
    }

    @NonNull
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.append(")").toString();
    }

    @NonNull
    private SQLiteDatabaseWrapper getDatabase() {
        return databaseManager.openDatabase();
    }

    private void reportAndLog(@NonNull String operation, @NonNull Exception e) {
        // The operation name is added to a fixed prefix, and the same message goes to the SDK log
        // and to non-fatal diagnostics.
        String message = "DB execution a sql failed while " + operation;
        logger.logSDKError(message, e);
        IBGDiagnostics.reportNonFatal(e, message);
    }
}
