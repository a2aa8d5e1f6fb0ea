/*
 * Moves network logs out of the dangling store into the regular network log cache, linking each to
 * a session. migrate fetches batches sized by the configured request limit and routes each log by
 * whether it ran in the background. It inserts each log with its trace attributes, updates session
 * counts and trims, then deletes as many dangling rows as the batch held. The loop ends once the
 * dangling store returns null or an empty batch.
 */
package com.instabug.apm.cache.handler.networklog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.model.common.Session;

import java.util.List;
import java.util.Map;

public class NetworkLogMigrationHandlerImpl implements NetworkLogMigrationHandler {
    @NonNull
    private final NetworkLogCacheHandler cacheHandler;
    @NonNull
    private final DanglingNetworkLogCacheHandler danglingCacheHandler;
    @NonNull
    private final APMConfigurationProvider configurationProvider;
    @Nullable
    private final SessionMetaDataCacheHandler sessionMetaDataCacheHandler;
    private Logger apmLogger = ServiceLocator.getApmLogger();

    public NetworkLogMigrationHandlerImpl(@NonNull NetworkLogCacheHandler cacheHandler,
                                          @NonNull DanglingNetworkLogCacheHandler danglingCacheHandler,
                                          @NonNull APMConfigurationProvider configurationProvider,
                                          @Nullable SessionMetaDataCacheHandler sessionMetaDataCacheHandler) {
        this.cacheHandler = cacheHandler;
        this.danglingCacheHandler = danglingCacheHandler;
        this.configurationProvider = configurationProvider;
        this.sessionMetaDataCacheHandler = sessionMetaDataCacheHandler;
    }

    @Override
    public void migrate(@NonNull Session currentSession, @NonNull Session migrationReceiver) {
        List<APMNetworkLog> batch;
        // The request limit both sizes each batch and later caps how many logs one session keeps.
        long networkLogsRequestsLimit = configurationProvider.getNetworkLogsRequestLimit();
        do {
            batch = getBatch(networkLogsRequestsLimit);
            if (batch != null) {
                for (APMNetworkLog networkLog : batch) {
                    // Foreground logs go to the migration receiver and background logs to the
                    // current session.
                    if (shouldLinkToLastSession(networkLog)) {
                        migrate(networkLog, migrationReceiver);
                    } else {
                        migrate(networkLog, currentSession);
                    }
                }
                // Without this deletion the next fetch would see the same rows and the loop would
                // not advance.
                deleteBatch(batch);
            }
        } while (batch != null && batch.size() > 0);
    }

    @VisibleForTesting
    @Nullable
    List<APMNetworkLog> getBatch(long limit) {
        return danglingCacheHandler.getNetworkLogsByLimit(limit);
    }

    /**
     * Without a session metadata handler the log is still moved, only not counted.
     */
    @VisibleForTesting
    void migrate(@NonNull APMNetworkLog networkLog, @NonNull Session session) {
        long insertedNetworkLogId = cacheHandler.insertNetworkLog(session.getId(), networkLog);

        if(insertedNetworkLogId != -1){
            // For method GET and url u the name is "[GET] u"; it is passed along with the dangling
            // log's attributes, which are looked up by its old id.
            String networkRequestName = "[" + networkLog.getMethod() + "] " + networkLog.getUrl();
            Map<String, String> attributes = danglingCacheHandler.getTraceAttributes(networkLog.getId());
            cacheHandler.addAttributes(insertedNetworkLogId, networkRequestName, attributes);
        }

        apmLogger.d("Migrated network request: " + networkLog.getUrl());

        // Counting and trimming run only for a positive id; for example, if the per-session trim
        // reports 3 removed logs, the session's dropped count grows by 3, and a global trim to the
        // cache limit follows.
        if (insertedNetworkLogId > 0) {
            if (sessionMetaDataCacheHandler != null)
                sessionMetaDataCacheHandler.addToNetworkLogsTotalCount(session.getId(), 1);
            int dropped = cacheHandler.trimToLimit(session.getId(), configurationProvider.getNetworkLogsRequestLimit());
            if (dropped > 0 && sessionMetaDataCacheHandler != null) {
                sessionMetaDataCacheHandler.addToNetworkLogsDroppedCount(session.getId(), dropped);
            }
            cacheHandler.trimToLimit(configurationProvider.getNetworkLogsCacheLimit());
        }
    }

    @VisibleForTesting
    void deleteBatch(@NonNull List<APMNetworkLog> batch) {
        // Removes by count rather than by id, relying on the dangling store deleting the same
        // leading rows it returned.
        danglingCacheHandler.deleteNetworkLogsByLimit(batch.size());
    }

    @VisibleForTesting
    boolean shouldLinkToLastSession(@NonNull APMNetworkLog networkLog) {
        return !networkLog.getExecutedInBackground();
    }
}
