/*
 * Keeps one current APM session and records each one in the session cache. startSession and
 * endSession change the current session under this instance's lock, so starts and ends run one at
 * a time. Readers such as getCurrentSession and getNextSession read the volatile field without the
 * lock. The other methods pass straight through to the session cache handler. Observers are
 * notified after the lock is released.
 */
package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.handler.session.SessionCacheHandler;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.configuration.APMStateProvider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.library.model.common.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts an APM session for each core session while APM is enabled: the session is stored with
 * zeroed counts, becomes the current session, and every registered {@link APMSessionObserver} is
 * told, with the APM session before it as the last session. The current session is kept in
 * memory until it is ended.
 */
public class SessionHandlerImpl implements SessionHandler {

    @NonNull
    private final APMConfigurationProvider configurationProvider;
    @NonNull
    private final SessionCacheHandler sessionCacheHandler;
    @Nullable
    private final SessionMetaDataCacheHandler sessionMetaDataCacheHandler;
    @NonNull
    private final Logger logger;
    /**
     * Volatile so readers without the lock see the latest value; each reader copies it to a local
     * once, so a concurrent endSession cannot null it between the check and the use.
     */
    @Nullable
    private volatile SessionCacheModel currentSession;

    public SessionHandlerImpl(@NonNull APMConfigurationProvider configurationProvider,
                              @NonNull SessionCacheHandler sessionCacheHandler,
                              @Nullable SessionMetaDataCacheHandler sessionMetaDataCacheHandler,
                              @NonNull Logger logger) {
        this.configurationProvider = configurationProvider;
        this.sessionCacheHandler = sessionCacheHandler;
        this.sessionMetaDataCacheHandler = sessionMetaDataCacheHandler;
        this.logger = logger;
    }

    @Override
    public void startSession(@NonNull Session session) {
        SessionCacheModel runningSession;
        SessionCacheModel lastSession;
        // The duplicate check, the insert and the assignment share one lock, so two concurrent
        // starts for the same core session create only one APM session.
        synchronized (this) {
            if (!configurationProvider.isAPMEnabled()) {
                logger.logSDKDebug("APM is disabled, no APM session is started for core session " + session.getId());
                return;
            }
            SessionCacheModel current = currentSession;
            // A repeated start for the current core session is a no-op, e.g. starting core session
            // "A" twice keeps the first APM session.
            if (current != null && current.getCoreId().equals(session.getId())) return;

            // If the insert fails, the method returns and the earlier session, if any, stays
            // current.
            runningSession = sessionCacheHandler.insert(session);
            if (runningSession == null) {
                logger.logSDKError("Couldn't start APM session for core session " + session.getId());
                return;
            }
            if (sessionMetaDataCacheHandler != null) {
                // The metadata row is created under the new APM id before the session becomes
                // current, so counts added for it have a row to go to.
                sessionMetaDataCacheHandler.addSessionMetaData(runningSession.getId());
            }
            currentSession = runningSession;
            // Trimming runs after the new session is stored, so the store limit counts it.
            trimSessionsToStoreLimit();
            // The lookup uses the new session's core id; it can give null, e.g. for the first
            // session stored.
            lastSession = sessionCacheHandler.getPreviousSession(runningSession.getCoreId());
        }
        logger.logSDKDebug("Started APM session " + runningSession.getId() + " for core session " + session.getId());
        // Called outside the lock, so slow observers do not hold up other threads that start or
        // end sessions.
        SessionObserverHandler.notifyNewSessionStarted(runningSession, lastSession);
    }

    private void trimSessionsToStoreLimit() {
        if (!configurationProvider.isSessionStoreLimitEnabled()) return;
        // E.g. when trimSessions reports 2 sessions dropped, the state provider's dropped count
        // grows by 2; with no state provider, the drop is not counted.
        int droppedSessions = sessionCacheHandler.trimSessions(configurationProvider.getSessionStoreLimit());
        if (droppedSessions > 0) {
            APMStateProvider apmStateProvider = ServiceLocator.getApmStateProvider();
            if (apmStateProvider != null) {
                apmStateProvider.incrementStoreLimitDroppedSessionsCount(droppedSessions);
            }
        }
    }

    /**
     * The current session gets its duration (up to now) and the end reason, and stops being
     * current.
     */
    @Override
    public synchronized void endSession(int endReason) {
        SessionCacheModel session = currentSession;
        if (session == null) return;
        // Milliseconds become microseconds, e.g. 1_500 ms gives 1_500_000 µs.
        long endTimeMicros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        sessionCacheHandler.updateEndReason(session.getId(), endTimeMicros, endReason);
        // The end is written before the field is cleared; a second endSession then finds null and
        // does nothing.
        currentSession = null;
    }

    @Nullable
    @Override
    public Session getCurrentSession() {
        return currentSession;
    }

    @Nullable
    @Override
    public String getCurrentCoreSessionId() {
        SessionCacheModel session = currentSession;
        return session != null ? session.getCoreId() : null;
    }

    @NonNull
    @Override
    public List<SessionCacheModel> getReadyToBeSentSessions() {
        return sessionCacheHandler.getReadyToBeSentSessions();
    }

    /**
     * The current session is still being recorded, so it is never returned as the next one.
     */
    @Nullable
    @Override
    public SessionCacheModel getNextSession(String currentSessionId) {
        SessionCacheModel nextSession = sessionCacheHandler.getNextSession(currentSessionId);
        SessionCacheModel current = currentSession;
        // Ids are compared, so a cached copy of the current session is skipped even when it is a
        // different object.
        if (nextSession != null && current != null && nextSession.getId().equals(current.getId())) {
            return null;
        }
        return nextSession;
    }

    @Override
    public void changeSessionSyncStatus(@NonNull List<String> sessionIds, int state) {
        sessionCacheHandler.changeSessionSyncStatus(sessionIds, state);
    }

    @Override
    public void deleteSessionsBySyncStatus(int state) {
        sessionCacheHandler.deleteSessionsBySyncStatus(state);
    }

    @Override
    public void updateSessionEndReason(@NonNull String coreId, long endTime, int endReason) {
        // The cache query takes a list, so the single core id is wrapped. Every APM session with
        // that core id gets the same end time and reason; when none matches, nothing is written.
        List<String> coreIds = new ArrayList<>();
        coreIds.add(coreId);
        for (SessionCacheModel session : sessionCacheHandler.queryByCoreIds(coreIds)) {
            sessionCacheHandler.updateEndReason(session.getId(), endTime, endReason);
        }
    }

    @NonNull
    @Override
    public List<SessionCacheModel> getSessionsByCoreIds(@NonNull List<String> coreIds) {
        return sessionCacheHandler.queryByCoreIds(coreIds);
    }

    @Override
    public void deleteSessionsByCoreIds(@NonNull List<String> coreIds) {
        sessionCacheHandler.deleteByCoreIds(coreIds);
    }

    @Nullable
    @Override
    public String getPreviousSessionId(@NonNull String childSessionId) {
        // Only the id is returned, or null when the cache has no previous session.
        SessionCacheModel previousSession = sessionCacheHandler.getPreviousSession(childSessionId);
        return previousSession != null ? previousSession.getId() : null;
    }
}
