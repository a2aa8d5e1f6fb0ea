/*
 * Binds the shared network log table code to the session tables and adds operations scoped to one
 * session. These insert under a session id, trim one session's logs, read a session's ended logs
 * with their attributes, and copy a map of attributes onto a log. The inherited operations without
 * a session id act on every session's rows at once.
 */
package com.instabug.apm.cache.handler.networklog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;

import java.util.List;
import java.util.Map;

/**
 * Network logs of APM sessions (apm_network_log); they go with their session.
 */
public class NetworkLogCacheHandlerImpl extends NetworkLogTableHandler implements NetworkLogCacheHandler {

    static final String TABLE = "apm_network_log";
    static final String ATTRIBUTES_TABLE = "apm_network_log_attribute";

    public NetworkLogCacheHandlerImpl(@Nullable DatabaseManager databaseManager, @NonNull Logger apmLogger) {
        super(databaseManager, apmLogger, TABLE, ATTRIBUTES_TABLE);
    }

    @Override
    public long insertNetworkLog(String sessionId, APMNetworkLog networkLog) {
        // sessionId goes into the session_id column. A later update leaves that column as it is,
        // because the written values do not include it.
        return insert(sessionId, networkLog);
    }

    @Override
    public void updateNetworkLog(APMNetworkLog networkLog) {
        update(networkLog);
    }

    @Override
    public void cleanUp() {
        deleteUnEnded();
    }

    @Override
    public void trimToLimit(long trimLimit) {
        trimTable(trimLimit);
    }

    /**
     * Keeps the session's newest {@code trimLimit} logs.
     */
    @Override
    public int trimToLimit(String sessionId, long trimLimit) {
        // Deletes the session's rows that fall outside its newest trimLimit ids and returns the
        // count, or 0 on error. For example, ids 3, 5, 8 and 9 with trimLimit 2 keep 8 and 9 and
        // return 2. Other sessions' rows are untouched.
        return delete(COLUMN_SESSION_ID + " = ? AND " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID
                        + " FROM " + TABLE + " WHERE " + COLUMN_SESSION_ID + " = ? ORDER BY " + COLUMN_ID
                        + " DESC LIMIT ?)",
                new String[]{sessionId, sessionId, String.valueOf(trimLimit)});
    }

    @Nullable
    @Override
    public List<APMNetworkLog> getEndedNetworkLogsForSession(String sessionId) {
        // Returns null, not an empty list, when the query fails.
        return readLogs("SELECT * FROM " + TABLE + " WHERE " + COLUMN_SESSION_ID + " = ? AND "
                + ENDED_SELECTION + " ORDER BY " + COLUMN_ID + " ASC", new String[]{sessionId});
    }

    @Override
    public void addAttribute(long networkLogId, @NonNull String attributeKey, @NonNull String attributeValue, @Nullable String internalKey) {
        // internalKey names an attribute to drop before this one is stored.
        putAttribute(networkLogId, attributeKey, attributeValue, internalKey);
    }

    /**
     * Copies attributes to a log, e.g. those of a dangling log it was migrated from; {@code url}
     * names the log in the debug line.
     */
    @Override
    public void addAttributes(long networkLogId, String url, @Nullable Map<String, String> attributes) {
        // Null or empty input writes nothing and logs nothing.
        if (attributes == null || attributes.isEmpty()) return;
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // Entries with a null key or value are skipped one by one. Each stored attribute
            // replaces any existing one with the same key on that log.
            if (attribute.getKey() != null && attribute.getValue() != null) {
                putAttribute(networkLogId, attribute.getKey(), attribute.getValue(), null);
            }
        }
        // The count is the map size, so it includes skipped entries and any write that failed.
        apmLogger.d("Added " + attributes.size() + " attributes to network request: " + url);
    }
}
