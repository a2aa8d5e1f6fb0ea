/*
 * Binds the shared network log table code to the dangling tables, whose logs carry no session id.
 * Each method forwards to a NetworkLogTableHandler operation, which catches and reports its own
 * database errors.
 */
package com.instabug.apm.cache.handler.networklog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;

import java.util.List;

/**
 * Network logs captured while there was no APM session (apm_dangling_network_log), kept until
 * NetworkLogMigrationHandler moves them to a session, oldest first.
 */
public class DanglingNetworkLogCacheHandlerImpl extends NetworkLogTableHandler implements DanglingNetworkLogCacheHandler {

    static final String TABLE = "apm_dangling_network_log";
    static final String ATTRIBUTES_TABLE = "apm_dangling_network_log_attribute";

    public DanglingNetworkLogCacheHandlerImpl(@Nullable DatabaseManager databaseManager, @NonNull Logger apmLogger) {
        super(databaseManager, apmLogger, TABLE, ATTRIBUTES_TABLE);
    }

    @Override
    public long insertNetworkLog(APMNetworkLog networkLog) {
        // A null session id leaves the session_id column out of the inserted row. The result is
        // the new row id, or -1 after a caught error.
        return insert(null, networkLog);
    }

    @Override
    public void updateNetworkLog(APMNetworkLog networkLog) {
        update(networkLog);
    }

    @Override
    public void cleanUp() {
        // Removes the rows whose ended condition is false: no positive duration, no error message
        // and no positive client error code.
        deleteUnEnded();
    }

    @Override
    public void trimToLimit(long limit) {
        trimTable(limit);
    }

    /**
     * The oldest {@code limit} ended logs.
     */
    @Nullable
    @Override
    public List<APMNetworkLog> getNetworkLogsByLimit(long limit) {
        // The limit is bound as text. For example, limit 2 with ended ids 4, 7 and 9 returns 4 and
        // 7, each with its attributes.
        return readLogs("SELECT * FROM " + TABLE + " WHERE " + ENDED_SELECTION + " ORDER BY "
                + COLUMN_ID + " ASC LIMIT ?", new String[]{String.valueOf(limit)});
    }

    /**
     * Deletes the oldest {@code limit} ended logs, the ones {@link #getNetworkLogsByLimit} gives.
     */
    @Override
    public void deleteNetworkLogsByLimit(int limit) {
        // Both statements use the same filter and order. The same limit therefore matches the same
        // rows only if no log ends or arrives between the two calls.
        delete(COLUMN_ID + " IN (SELECT " + COLUMN_ID + " FROM " + TABLE + " WHERE " + ENDED_SELECTION
                + " ORDER BY " + COLUMN_ID + " ASC LIMIT ?)", new String[]{String.valueOf(limit)});
    }

    @Override
    public void addAttribute(long networkLogId, String key, String val, String filterType) {
        // filterType is the key of an attribute that is removed before the new one is stored.
        putAttribute(networkLogId, key, val, filterType);
    }
}
