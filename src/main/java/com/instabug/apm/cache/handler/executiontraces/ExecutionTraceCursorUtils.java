/*
 * Shared row mapping for the session and dangling execution trace tables. toContentValues writes
 * every column except the id and any session link, which the callers add or the database assigns.
 * toModel requires every column. getColumnIndexOrThrow throws IllegalArgumentException when one is
 * missing, and malformed attributes throw JSONException. Each caller catches both through its own
 * error handling.
 */
package com.instabug.apm.cache.handler.executiontraces;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.instabug.apm.cache.model.ExecutionTraceCacheModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The columns both execution trace tables share, and the mapping of a trace to and from them;
 * attributes are stored as a JSON object.
 */
final class ExecutionTraceCursorUtils {

    static final String COLUMN_ID = "id";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_START_TIME = "start_time";
    static final String COLUMN_DURATION = "duration";
    static final String COLUMN_STARTED_ON_BACKGROUND = "started_on_background";
    static final String COLUMN_ENDED_ON_BACKGROUND = "ended_on_background";
    static final String COLUMN_ATTRIBUTES = "attributes";

    /**
     * The class only holds static helpers, so it is never instantiated.
     */
    private ExecutionTraceCursorUtils() {
    }

    @NonNull
    static ContentValues toContentValues(@NonNull ExecutionTraceCacheModel trace) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, trace.getName());
        values.put(COLUMN_START_TIME, trace.getStartTime());
        values.put(COLUMN_DURATION, trace.getDuration());
        // Booleans are stored as 1 or 0, and toModel reads any nonzero value as true.
        values.put(COLUMN_STARTED_ON_BACKGROUND, trace.startedInBackground() ? 1 : 0);
        values.put(COLUMN_ENDED_ON_BACKGROUND, trace.endedInBackground() ? 1 : 0);
        Map<String, String> attrs = trace.getAttrs();
        // Null attributes are stored as SQL NULL, and toModel then leaves the model's attributes
        // unset. An empty map is stored as "{}".
        values.put(COLUMN_ATTRIBUTES, attrs != null ? new JSONObject(attrs).toString() : null);
        return values;
    }

    @NonNull
    static ExecutionTraceCacheModel toModel(@NonNull Cursor cursor) throws JSONException {
        ExecutionTraceCacheModel trace = new ExecutionTraceCacheModel();
        trace.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        trace.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
        trace.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_START_TIME)));
        trace.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)));
        trace.setStartedInBackground(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STARTED_ON_BACKGROUND)) != 0);
        trace.setEndedInBackground(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ENDED_ON_BACKGROUND)) != 0);
        String attrsJson = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ATTRIBUTES));
        if (attrsJson != null) {
            JSONObject attrsObject = new JSONObject(attrsJson);
            Map<String, String> attrs = new HashMap<>();
            Iterator<String> keys = attrsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString turns non-string JSON values into strings, so every attribute comes
                // back as text in a HashMap without the stored order.
                attrs.put(key, attrsObject.getString(key));
            }
            trace.setAttrs(attrs);
        }
        return trace;
    }
}
