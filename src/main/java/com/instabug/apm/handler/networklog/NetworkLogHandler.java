/*
 * Declares network-log operations: inserting a log with a long result, updating it, removing data
 * by kind (GraphQL, gRPC, W3C trace-id caches, spans), validating and storing per-trace
 * attributes, reading ended logs for a session, and force-stopping.
 */
package com.instabug.apm.handler.networklog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.model.APMNetworkLog;

import java.util.List;
import java.util.Map;

public interface NetworkLogHandler {

    long insertNetworkLog(@NonNull APMNetworkLog networkLog);

    void updateNetworkLog(APMNetworkLog networkLog);

    void cleanUp();

    void removeAll();

    void removeGraphQlData();

    void removeGrpcData();

    @Nullable
    List<APMNetworkLog> getEndedNetworkLogsForSession(String sessionId);

    void forceStop();

    boolean isValidAttribute(String key, String value, String limit);

    void addAttribute(long traceId, String value, boolean isAppendToLimit,
                      String newAttribute, String oldAttribute);

    Map<String, String> getTraceAttributes(long traceId);

    void clearW3CExternalTraceIdCache();

    void clearGeneratedW3CExternalTraceIdCache();

    void clearCapturedW3CExternalTraceIdCache();

    void clearNetworkSpansData();
}
