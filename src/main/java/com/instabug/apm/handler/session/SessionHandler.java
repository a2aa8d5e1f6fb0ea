package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.library.model.common.Session;

import java.util.List;

/**
 * Contract for the APM session lifecycle and its cached session records. Sessions are keyed by
 * core session id, and the same id lists are used to read and delete records. Sync state
 * and end reason are passed as plain ints, so callers and the cache must agree on the same
 * constant values. getReadyToBeSentSessions and getSessionsByCoreIds never return null, though
 * they may return an empty list; getCurrentSession, getCurrentCoreSessionId, getNextSession and
 * getPreviousSessionId return null when no match exists.
 */
public interface SessionHandler {

    /**
     * start apm session with the provided session
     *
     * @param session session object that contains all session fields (id & timestamp)
     *
     */
    void startSession(@NonNull Session session);

    /**
     * end current opened session
     *
     * @param endReason reason for ending the session
     */
    void endSession(int endReason);


    /**
     * return current session or null
     */
    @Nullable
    Session getCurrentSession();


    /**
     * get current Session id,if session is NULL null will be returned
     *
     * @return session_id
     */
    @Nullable
    public String getCurrentCoreSessionId();

    /**
     * return sessions that are ready to be sent
     */
    @NonNull
    List<SessionCacheModel> getReadyToBeSentSessions();


    /**
     * get next session to be sent
     *
     * @return the model for the next session that is ready to be sent or null
     */
    @Nullable
    SessionCacheModel getNextSession(String currentSessionId);

    /**
     * change sync state
     *
     * @param sessionIds APM session ids (as the sync passes them)
     * @param state new sync state
     */
    void changeSessionSyncStatus(@NonNull List<String> sessionIds, int state);

    /**
     * delete session with specific sync status
     *
     * @param state sync state
     */
    void deleteSessionsBySyncStatus(int state);

    /**
     * update the end time and end reason of a session
     *
     * @param coreId core sessions id
     * @param endTime end time
     * @param endReason reason for ending the session
     */
    void updateSessionEndReason(@NonNull String coreId, long endTime, int endReason);

    /**
     * get session records with ids
     *
     * @param coreIds core ids of sessions
     * @return list of sessions
     */
    @NonNull
    List<SessionCacheModel> getSessionsByCoreIds(@NonNull List<String> coreIds);

    /**
     * delete sessions with the given core ids
     *
     * @param coreIds core ids of sessions
     */
    void deleteSessionsByCoreIds(@NonNull List<String> coreIds);

    /**
     * get session id of parent session by child session id
     *
     * @param childSessionId core id of the child session
     * @return id of the previous session or null
     */
    @Nullable
    String getPreviousSessionId(@NonNull String childSessionId);
}
