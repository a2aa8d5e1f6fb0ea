/*
 * Declares storage for captured network logs: per-session insert and update, global or per-session
 * trimming, bulk removal, attribute access, and clearing cached W3C external trace ids and span
 * data.
 */
package com.instabug.apm.cache.handler.networklog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.model.APMNetworkLog;

import java.util.List;
import java.util.Map;

public interface NetworkLogCacheHandler {

    /**
     * Migration treats -1 as a failed insert and counts only positive ids as stored.
     */
    long insertNetworkLog(String sessionId, APMNetworkLog networkLog);

    void updateNetworkLog(APMNetworkLog networkLog);

    void cleanUp();

    void trimToLimit(long trimLimit);

    /**
     * The returned number is what the migration handler adds to the session's dropped-log count.
     */
    int trimToLimit(String sessionId, long trimLimit);

    void removeAll();

    void removeGraphQlData();

    void removeGrpcData();

    @Nullable
    List<APMNetworkLog> getEndedNetworkLogsForSession(String sessionId);

    void addAttribute(long networkLogId, @NonNull String attributeKey, @NonNull String attributeValue, @Nullable String internalKey);

    void addAttributes(long networkLogId, String url, @Nullable Map<String, String> attributes);

    Map<String, String> getTraceAttributes(long traceId);

    void clearW3CExternalTraceIdCache();
    void clearGeneratedW3CExternalTraceIdCache();
    void clearCapturedW3CExternalTraceIdCache();

    void clearNetworkSpansData();
}
