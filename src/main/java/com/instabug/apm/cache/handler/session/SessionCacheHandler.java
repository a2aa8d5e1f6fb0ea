/*
 * Declares the cache for sessions: inserting a core session, updating, querying and deleting by
 * core ids, finding neighbouring sessions, managing sync status and end reasons, and trimming to a
 * limit.
 */
package com.instabug.apm.cache.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.library.model.common.Session;

import java.util.List;

public interface SessionCacheHandler {

    @Nullable
    SessionCacheModel insert(@NonNull Session session);

    int update(@NonNull SessionCacheModel sessionCacheModel);

    @NonNull
    List<SessionCacheModel> queryByCoreIds(@NonNull List<String> coreIds);

    void deleteByCoreIds(@NonNull List<String> coreIds);

    @NonNull
    List<SessionCacheModel> getReadyToBeSentSessions();

    @Nullable
    SessionCacheModel getNextSession(String sessionId);

    void changeSessionSyncStatus(@NonNull List<String> sessionIds, int syncStatus);

    void deleteSessionsBySyncStatus(int status);

    /**
     * Lookups differ in key: getNextSession takes a session id while getPreviousSession takes a
     * core id.
     */
    @Nullable
    SessionCacheModel getPreviousSession(String coreId);

    int updateEndReason(@NonNull String sessionId, long timestamp, int endReason);

    int trimSessions(int maxLimit);
}
