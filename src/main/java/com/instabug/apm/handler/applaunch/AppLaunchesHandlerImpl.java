/*
 * Wraps the app launch cache handler with bookkeeping. Each stored insert adds one to the
 * session's total launch count in the session metadata handler. It then trims launches of that
 * type, first to the per-request limit within the session, recording the cache's returned drop
 * count, and then to the overall store limit. The metadata handler may be null, in which case
 * counting and the per-session trim are skipped but the store-limit trim still runs. Removing all
 * launches, or a session's launches with trim set, also resets the metadata counts.
 */
package com.instabug.apm.handler.applaunch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandler;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.model.AppLaunchCacheModel;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;

import java.util.List;

@WorkerThread
public class AppLaunchesHandlerImpl implements AppLaunchesHandler {
    /**
     * Dependencies are resolved once from ServiceLocator when the handler is created.
     */
    private final AppLaunchCacheHandler appLaunchCacheHandler = ServiceLocator.getAppLaunchCacheHandler();
    @Nullable
    private final SessionMetaDataCacheHandler sessionMetaDataCacheHandler = ServiceLocator.getSessionMetaDataCacheHandler();
    private final APMConfigurationProvider configurationProvider = ServiceLocator.getApmConfigurationProvider();

    /**
     * Skipped when the insert returned -1 or the launch has no type, since both limits are looked
     * up by type; only the per-session trim's drop count is recorded, so it runs first.
     */
    private void trimAppLaunch(String sessionID, AppLaunchCacheModel appLaunch, long id) {
        String type = appLaunch.getType();

        // an id of -1 means the launch was not stored
        if (id != -1 && type != null) {
            trimLaunchToLimitPerRequest(sessionID, type);
            trimAppLaunchesToLimit(configurationProvider.getAppLaunchStoreLimit(type), type);
        }
    }

    private void trimLaunchToLimitPerRequest(String sessionID, String type) {
        if (sessionMetaDataCacheHandler == null) return;

        // If the cache trim returns 2, then 2 is added to the session's dropped count; a result of
        // 0 or less adds nothing.
        int appLaunchesDropped = trimAppLaunchesToLimit(sessionID, configurationProvider.getAppLaunchRequestLimit(type), type);
        if (appLaunchesDropped > 0) {
            sessionMetaDataCacheHandler.addToAppLaunchesDroppedCount(sessionID, appLaunchesDropped);
        }
    }

    private int trimAppLaunchesToLimit(String sessionID, long limit, String type) {
        return appLaunchCacheHandler.trimAppLaunchesToLimit(sessionID, limit, type);
    }

    /**
     * Overload with no session id, used here only for the store limit.
     */
    private void trimAppLaunchesToLimit(long limit, String type) {
        appLaunchCacheHandler.trimAppLaunchesToLimit(limit, type);
    }

    private void clearCounts() {
        if (sessionMetaDataCacheHandler != null) {
            sessionMetaDataCacheHandler.resetAppLaunchesCounts();
        }
    }

    @Override
    public long insertAppLaunch(String sessionId, AppLaunchCacheModel appLaunch) {
        long id = appLaunchCacheHandler.insertAppLaunch(sessionId, appLaunch);

        // Counts only launches that were stored; an id of -1 skips both counting and trimming.
        if (sessionMetaDataCacheHandler != null && id != -1) {
            sessionMetaDataCacheHandler.addToAppLaunchesTotalCount(sessionId, 1);
        }
        trimAppLaunch(sessionId, appLaunch, id);
        return id;
    }

    @Override
    public @Nullable List<AppLaunchCacheModel> getAppLaunchesForSession(String sessionId) {
        return appLaunchCacheHandler.getAppLaunchesForSession(sessionId);
    }

    @Override
    public void removeAppLaunches(@NonNull String sessionId, boolean trim) {
        appLaunchCacheHandler.removeAppLaunches(sessionId);
        // resetAppLaunchesCounts takes no session id; with trim false the launches are deleted but
        // the counts stay.
        if (trim) clearCounts();
    }

    @Override
    public void removeAll() {
        appLaunchCacheHandler.removeAll();
        clearCounts();
    }

    @Override
    public void updateAppLaunch(AppLaunchCacheModel appLaunch) {
        appLaunchCacheHandler.updateAppLaunch(appLaunch);
    }
}
