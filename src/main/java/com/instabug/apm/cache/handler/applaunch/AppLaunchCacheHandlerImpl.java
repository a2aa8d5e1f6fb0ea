/*
 * Row storage for app launch records on the core's SQLite wrapper. Each method opens the database
 * through the DatabaseManager and runs one statement. On any exception it logs and reports a
 * non-fatal through reportAndLog, then returns -1, 0 or the list built so far instead of throwing.
 * toContentValues and toModel are the two halves of the row mapping used by insert, update and
 * reads. The id column is never written, so the row id returned by insert is stored back on the
 * model. Reads and trims then use that id as the age order.
 */
package com.instabug.apm.cache.handler.applaunch;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.AppLaunchCacheModel;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps app launches in apm_app_launch, keyed by APM session id; the stages map is stored as a
 * JSON object. Trimming keeps the newest launches of one launch type.
 */
public class AppLaunchCacheHandlerImpl implements AppLaunchCacheHandler {

    /**
     * These names appear in every statement and subquery below, so each one must match the table's
     * column exactly.
     */
    private static final String TABLE_NAME = "apm_app_launch";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_SESSION_ID = "session_id";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_SCREEN_NAME = "screen_name";
    private static final String COLUMN_START_TIME = "start_time";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_STAGES = "stages";

    @NonNull
    private final DatabaseManager databaseManager;
    @NonNull
    private final Logger logger;

    public AppLaunchCacheHandlerImpl(@NonNull DatabaseManager databaseManager, @NonNull Logger logger) {
        this.databaseManager = databaseManager;
        this.logger = logger;
    }

    /**
     * The session id is added here because toContentValues leaves it out, which keeps
     * updateAppLaunch from rewriting it. On success the new row id is set on the model, and
     * updateAppLaunch later uses it to find the row. On -1 the model's id is left as it was.
     */
    @Override
    public long insertAppLaunch(String sessionId, AppLaunchCacheModel appLaunchCacheModel) {
        try {
            ContentValues values = toContentValues(appLaunchCacheModel);
            values.put(COLUMN_SESSION_ID, sessionId);
            long id = getDatabase().insert(TABLE_NAME, null, values);
            if (id != -1) appLaunchCacheModel.setId(id);
            return id;
        } catch (Exception e) {
            reportAndLog("inserting app launch", e);
            return -1;
        }
    }

    /**
     * Deletes every launch stored for that APM session; when none match, nothing happens.
     */
    @Override
    public void removeAppLaunches(@NonNull String sessionId) {
        try {
            getDatabase().delete(TABLE_NAME, COLUMN_SESSION_ID + " = ?", new String[]{sessionId});
        } catch (Exception e) {
            reportAndLog("removing session app launches", e);
        }
    }

    @Override
    public void removeAll() {
        try {
            getDatabase().delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            reportAndLog("removing all app launches", e);
        }
    }

    /**
     * Never returns null. It returns an empty list when nothing matches. If a row fails to map,
     * the catch returns the launches mapped before it.
     */
    @Nullable
    @Override
    public List<AppLaunchCacheModel> getAppLaunchesForSession(String sessionId) {
        List<AppLaunchCacheModel> appLaunches = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(TABLE_NAME, null, COLUMN_SESSION_ID + " = ?",
                new String[]{sessionId}, null, null, COLUMN_ID + " ASC")) {
            // A null cursor ends the loop at once, giving an empty list.
            while (cursor != null && cursor.moveToNext()) {
                appLaunches.add(toModel(cursor));
            }
        } catch (Exception e) {
            reportAndLog("reading session app launches", e);
        }
        return appLaunches;
    }

    /**
     * The second argument is the launch type, as AppLaunchesHandlerImpl passes it: the newest
     * launches of that type are kept, across all sessions.
     */
    @Override
    public void trimAppLaunchesToLimit(long limit, String type) {
        // Example: with limit 2 and launches of this type with ids 3, 5 and 9, the subquery keeps
        // 9 and 5, and 3 is deleted. Launches of other types are untouched. A limit of 0 deletes
        // every launch of the type.
        try {
            getDatabase().delete(TABLE_NAME,
                    COLUMN_TYPE + " = ? AND " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " + TABLE_NAME
                            + " WHERE " + COLUMN_TYPE + " = ? ORDER BY " + COLUMN_ID + " DESC LIMIT ?)",
                    new String[]{type, type, String.valueOf(limit)});
        } catch (Exception e) {
            reportAndLog("trimming app launches", e);
        }
    }

    /**
     * The third argument is the launch type, as AppLaunchesHandlerImpl passes it: the session's
     * newest launches of that type are kept. Returns how many were removed.
     */
    @Override
    public int trimAppLaunchesToLimit(String sessionId, long limit, String type) {
        try {
            // The session id and type are bound twice, once for the outer filter and once for the
            // subquery. Example: session S holds launches of this type with ids 4, 7 and 8, and
            // the limit is 1. Only 8 is kept, and 2 is returned.
            return getDatabase().delete(TABLE_NAME,
                    COLUMN_SESSION_ID + " = ? AND " + COLUMN_TYPE + " = ? AND " + COLUMN_ID + " NOT IN (SELECT "
                            + COLUMN_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_SESSION_ID + " = ? AND "
                            + COLUMN_TYPE + " = ? ORDER BY " + COLUMN_ID + " DESC LIMIT ?)",
                    new String[]{sessionId, type, sessionId, type, String.valueOf(limit)});
        } catch (Exception e) {
            reportAndLog("trimming session app launches", e);
            return 0;
        }
    }

    /**
     * Updates the stored launch with the model's id.
     */
    @Override
    public void updateAppLaunch(AppLaunchCacheModel appLaunchCacheModel) {
        // Every mapped column, stages included, is rewritten. session_id is not in the values, so
        // the row stays with its session. If no row has the id, nothing changes and no error is
        // raised.
        try {
            getDatabase().update(TABLE_NAME, toContentValues(appLaunchCacheModel), COLUMN_ID + " = ?",
                    new String[]{String.valueOf(appLaunchCacheModel.getId())});
        } catch (Exception e) {
            reportAndLog("updating app launch", e);
        }
    }

    @NonNull
    private static ContentValues toContentValues(@NonNull AppLaunchCacheModel appLaunch) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, appLaunch.getType());
        values.put(COLUMN_SCREEN_NAME, appLaunch.getScreenName());
        values.put(COLUMN_START_TIME, appLaunch.getStartTime());
        values.put(COLUMN_DURATION, appLaunch.getDuration());
        Map<String, String> stages = appLaunch.getStages();
        // Null stages are stored as SQL NULL, and toModel then leaves the model's stages unset. An
        // empty map is stored as "{}" and reads back as an empty map.
        values.put(COLUMN_STAGES, stages != null ? new JSONObject(stages).toString() : null);
        return values;
    }

    @NonNull
    private static AppLaunchCacheModel toModel(@NonNull Cursor cursor) throws JSONException {
        AppLaunchCacheModel appLaunch = new AppLaunchCacheModel();
        appLaunch.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        appLaunch.setType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE)));
        appLaunch.setScreenName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SCREEN_NAME)));
        appLaunch.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_START_TIME)));
        appLaunch.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)));
        // getString on a NULL column returns null in Android's cursor, which skips the stage
        // parsing.
        String stagesJson = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STAGES));
        if (stagesJson != null) {
            JSONObject stagesObject = new JSONObject(stagesJson);
            Map<String, String> stages = new HashMap<>();
            Iterator<String> keys = stagesObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString turns any non-string JSON value into its string form, so every stage
                // comes back as a string. The HashMap does not keep the stored key order.
                stages.put(key, stagesObject.getString(key));
            }
            appLaunch.setStages(stages);
        }
        return appLaunch;
    }

    @NonNull
    private SQLiteDatabaseWrapper getDatabase() {
        // The database is obtained from the manager for each statement rather than kept in a
        // field.
        return databaseManager.openDatabase();
    }

    private void reportAndLog(@NonNull String operation, @NonNull Exception e) {
        String message = "DB execution a sql failed while " + operation;
        logger.logSDKError(message, e);
        IBGDiagnostics.reportNonFatal(e, message);
    }
}
