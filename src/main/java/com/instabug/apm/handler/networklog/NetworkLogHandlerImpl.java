package com.instabug.apm.handler.networklog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.cache.handler.networklog.DanglingNetworkLogCacheHandler;
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheHandler;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.model.common.Session;

import java.util.List;
import java.util.Map;

/**
 * Stores network logs in the current APM session, or as dangling logs while there is none (they
 * are moved to a session later by the migration handler). Every call reaches the cache handlers
 * directly, so this must run off the main thread.
 */
@WorkerThread
public class NetworkLogHandlerImpl implements NetworkLogHandler {

    private NetworkLogCacheHandler networkLogCacheHandler = ServiceLocator.createNetworkLogCacheHandler();
    private DanglingNetworkLogCacheHandler danglingNetworkLogCacheHandler = ServiceLocator.createDanglingNetworkLogCacheHandler();
    private Logger apmLogger = ServiceLocator.getApmLogger();
    private SessionHandler sessionHandler = ServiceLocator.getSessionHandler();
    /**
     * May be null; logs are then still stored and trimmed, but no per-session counts are kept.
     */
    @Nullable
    private SessionMetaDataCacheHandler sessionMetaDataCacheHandler = ServiceLocator.getSessionMetaDataCacheHandler();
    private APMConfigurationProvider apmConfigurationProvider = ServiceLocator.getApmConfigurationProvider();

    @Override
    public long insertNetworkLog(@NonNull APMNetworkLog networkLog) {
        Session currentSession = sessionHandler.getCurrentSession();
        if (currentSession == null) {
            // Dangling logs get no session counts and are trimmed only by the cache limit.
            long id = danglingNetworkLogCacheHandler.insertNetworkLog(networkLog);
            // -1 means the insert failed; the id is returned and the log is left without an id.
            if (id != -1) {
                networkLog.setId(id);
                // Trimmed after the insert, so the new log counts toward the limit.
                danglingNetworkLogCacheHandler.trimToLimit(apmConfigurationProvider.getNetworkLogsCacheLimit());
            }
            return id;
        }

        String sessionId = currentSession.getId();
        long id = networkLogCacheHandler.insertNetworkLog(sessionId, networkLog);
        if (id != -1) {
            networkLog.setId(id);
            // Setting the session id here is what later routes updates of this log to the session
            // store.
            networkLog.setSessionId(sessionId);
            if (sessionMetaDataCacheHandler != null) {
                // The total is raised before the trim, so it includes logs the trim drops. E.g.
                // limit 100 and a 101st log: total 101, trim drops 1, dropped count 1.
                sessionMetaDataCacheHandler.addToNetworkLogsTotalCount(sessionId, 1);
                // The session keeps its request limit; what the trim drops is counted as dropped.
                int dropped = networkLogCacheHandler.trimToLimit(sessionId, apmConfigurationProvider.getNetworkLogsRequestLimit());
                if (dropped > 0) {
                    sessionMetaDataCacheHandler.addToNetworkLogsDroppedCount(sessionId, dropped);
                }
            }
            // The cache limit applies across all sessions, after the per-session trim; logs it
            // removes are not added to any dropped count.
            networkLogCacheHandler.trimToLimit(apmConfigurationProvider.getNetworkLogsCacheLimit());
        } else {
            apmLogger.logSDKProtected("Session meta data was not updated. Failed to insert network request " + networkLog.getUrl());
        }
        return id;
    }

    /**
     * A log stored with a session is updated there; any other one among the dangling logs.
     */
    @Override
    public void updateNetworkLog(APMNetworkLog networkLog) {
        // Only logs inserted into a session carry a session id, so this picks the store they were
        // written to.
        if (networkLog.getSessionId() != null) {
            networkLogCacheHandler.updateNetworkLog(networkLog);
        } else {
            danglingNetworkLogCacheHandler.updateNetworkLog(networkLog);
        }
    }

    @Override
    public void cleanUp() {
        networkLogCacheHandler.cleanUp();
        danglingNetworkLogCacheHandler.cleanUp();
    }

    @Override
    public void removeAll() {
        // Both stores are cleared before the counts are reset, so the per-session counts never
        // outlive the logs they describe.
        networkLogCacheHandler.removeAll();
        danglingNetworkLogCacheHandler.removeAll();
        if (sessionMetaDataCacheHandler != null) {
            sessionMetaDataCacheHandler.resetNetworkLogsCounts();
        }
    }

    @Override
    public void removeGraphQlData() {
        networkLogCacheHandler.removeGraphQlData();
        danglingNetworkLogCacheHandler.removeGraphQlData();
    }

    @Override
    public void removeGrpcData() {
        networkLogCacheHandler.removeGrpcData();
        danglingNetworkLogCacheHandler.removeGrpcData();
    }

    @Nullable
    @Override
    public List<APMNetworkLog> getEndedNetworkLogsForSession(String sessionId) {
        return networkLogCacheHandler.getEndedNetworkLogsForSession(sessionId);
    }

    /**
     * Drops the logs of requests still running, in both stores.
     */
    @Override
    public void forceStop() {
        cleanUp();
    }

    /**
     * A key and a value are valid when neither is blank and, when {@code limit} is a number, neither
     * is longer than it.
     */
    @Override
    public boolean isValidAttribute(String key, String value, String limit) {
        // Blank means empty after trimming whitespace.
        if (key == null || value == null || key.trim().isEmpty() || value.trim().isEmpty()) {
            return false;
        }
        int maxLength;
        try {
            // A null or non-numeric limit throws here and skips the length check.
            maxLength = Integer.parseInt(limit);
        } catch (NumberFormatException e) {
            return true;
        }
        // E.g. limit "5" rejects a six-character key; a limit of 0 or less rejects every pair,
        // since neither is blank.
        return key.length() <= maxLength && value.length() <= maxLength;
    }

    /**
     * Adds the attribute {@code newAttribute} = {@code value} to a log of the current session (a
     * dangling log when there is none), replacing {@code oldAttribute} when given. When
     * {@code isAppendToLimit}, a log that already holds the attributes limit gets no new one.
     */
    @Override
    public void addAttribute(long traceId, String value, boolean isAppendToLimit,
                             String newAttribute, String oldAttribute) {
        // A null name or value is ignored without a log.
        if (newAttribute == null || value == null) return;
        // Read once, so the count check and the write go to the same store.
        boolean hasSession = sessionHandler.getCurrentSession() != null;
        if (isAppendToLimit) {
            Map<String, String> attributes = hasSession
                    ? networkLogCacheHandler.getTraceAttributes(traceId)
                    : danglingNetworkLogCacheHandler.getTraceAttributes(traceId);
            int count = attributes != null ? attributes.size() : 0;
            // E.g. limit 5 and 5 existing attributes: rejected, even when an old attribute would
            // be replaced.
            if (count >= apmConfigurationProvider.getNetworkLogsStoreAttributesLimit()) {
                apmLogger.logSDKWarning("Attribute " + newAttribute + " was not added: the network request already has "
                        + count + " attributes");
                return;
            }
        }
        if (hasSession) {
            networkLogCacheHandler.addAttribute(traceId, newAttribute, value, oldAttribute);
        } else {
            danglingNetworkLogCacheHandler.addAttribute(traceId, newAttribute, value, oldAttribute);
        }
    }

    @Override
    public Map<String, String> getTraceAttributes(long traceId) {
        // The store follows whether a session is running now, not where the log with this trace id
        // was written.
        if (sessionHandler.getCurrentSession() != null) {
            return networkLogCacheHandler.getTraceAttributes(traceId);
        }
        return danglingNetworkLogCacheHandler.getTraceAttributes(traceId);
    }

    @Override
    public void clearW3CExternalTraceIdCache() {
        networkLogCacheHandler.clearW3CExternalTraceIdCache();
        danglingNetworkLogCacheHandler.clearW3CExternalTraceIdCache();
    }

    @Override
    public void clearGeneratedW3CExternalTraceIdCache() {
        networkLogCacheHandler.clearGeneratedW3CExternalTraceIdCache();
        danglingNetworkLogCacheHandler.clearGeneratedW3CExternalTraceIdCache();
    }

    @Override
    public void clearCapturedW3CExternalTraceIdCache() {
        networkLogCacheHandler.clearCapturedW3CExternalTraceIdCache();
        danglingNetworkLogCacheHandler.clearCapturedW3CExternalTraceIdCache();
    }

    @Override
    public void clearNetworkSpansData() {
        networkLogCacheHandler.clearNetworkSpansData();
        danglingNetworkLogCacheHandler.clearNetworkSpansData();
    }
}
