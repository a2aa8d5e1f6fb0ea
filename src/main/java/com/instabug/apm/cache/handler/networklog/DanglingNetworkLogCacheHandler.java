package com.instabug.apm.cache.handler.networklog;

import androidx.annotation.Nullable;

import com.instabug.apm.model.APMNetworkLog;

import java.util.List;
import java.util.Map;

public interface DanglingNetworkLogCacheHandler {

    /**
     * Returns a long id, the same type addAttribute takes as networkLogId to attach attributes to
     * this log.
     */
    long insertNetworkLog(APMNetworkLog networkLog);

    void updateNetworkLog(APMNetworkLog networkLog);

    void cleanUp();

    void trimToLimit(long limit);

    /**
     * May return null instead of a list, so callers must check before iterating the logs.
     */
    @Nullable
    List<APMNetworkLog> getNetworkLogsByLimit(long limit);

    /**
     * Takes an int limit, while trimToLimit and getNetworkLogsByLimit take a long.
     */
    void deleteNetworkLogsByLimit(int limit);

    void removeAll();

    void removeGraphQlData();

    void removeGrpcData();

    void addAttribute(long networkLogId, String key, String val, String filterType);


    /**
     * Fetch trace attributes for a given network log id.
     *
     * @param traceId  Trace id to get trace attributes.
     * @return trace attributes.
     */
    @Nullable
    Map<String, String> getTraceAttributes(long traceId);

    void clearW3CExternalTraceIdCache();

    void clearGeneratedW3CExternalTraceIdCache();

    void clearCapturedW3CExternalTraceIdCache();

    void clearNetworkSpansData();
}
