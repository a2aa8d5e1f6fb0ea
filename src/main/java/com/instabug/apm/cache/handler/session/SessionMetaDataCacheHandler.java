package com.instabug.apm.cache.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.SessionMetaData;

/**
 * Keeps each APM session's per-feature counts: how many records were captured in total and how
 * many were dropped by the per-request limit. The counts are keyed by APM session id; a session's
 * counts are created when the session starts and removed with it. The reset methods zero one
 * feature's counts for every session.
 */
public interface SessionMetaDataCacheHandler {

    /**
     * Creates zeroed counts for the session; returns false when nothing was stored.
     */
    boolean addSessionMetaData(@NonNull String sessionId);

    /**
     * Returns null both when the session has no counts and when reading them fails.
     */
    @Nullable
    SessionMetaData getSessionMetaData(@NonNull String sessionId);

    /**
     * Adds to the stored total rather than replacing it. A session with no stored counts stays
     * without them, and the call reports nothing.
     */
    void addToAppLaunchesTotalCount(@NonNull String sessionId, int count);

    void addToAppLaunchesDroppedCount(@NonNull String sessionId, int count);

    /**
     * Zeroes the total and the dropped count together, in every session, not just the current one.
     */
    void resetAppLaunchesCounts();

    void addToTracesTotalCount(@NonNull String sessionId, int count);

    void addToTracesDroppedCount(@NonNull String sessionId, int count);

    void resetTracesCounts();

    void addToNetworkLogsTotalCount(@NonNull String sessionId, int count);

    void addToNetworkLogsDroppedCount(@NonNull String sessionId, int count);

    void resetNetworkLogsCounts();

    /**
     * Returns true when the session's count was updated.
     */
    boolean addToUITracesTotalCount(@NonNull String sessionId, int count);

    /**
     * A negative count lowers the stored value; nothing keeps it at or above zero.
     */
    void addToUITracesDroppedCount(@NonNull String sessionId, int count);

    void resetUITracesCounts();

    void addToFragmentSpansTotalCount(@NonNull String sessionId, int count);

    void addToFragmentSpansDroppedCount(@NonNull String sessionId, int count);

    void resetFragmentSpansCounts();

    void addToComposeSpansTotalCount(@NonNull String sessionId, int count);

    void addToComposeSpansDroppedCount(@NonNull String sessionId, int count);

    void resetComposeSpansCounts();

    void addToWebViewTracesTotalCount(@NonNull String sessionId, int count);

    void addToWebViewTracesDroppedCount(@NonNull String sessionId, int count);

    void resetWebViewTracesCounts();

    /**
     * Sets (does not add to) the session's app flow total.
     */
    void setAppFlowTotalCount(@NonNull String sessionId, int count);

    /**
     * Sets (does not add to) the session's app flows dropped by the request limit.
     */
    void setAppFlowDroppedCount(@NonNull String sessionId, int count);

    /**
     * Sets how many experiments the session had, stored or not.
     */
    void setExperimentsTotalCount(@NonNull String sessionId, int count);
}
