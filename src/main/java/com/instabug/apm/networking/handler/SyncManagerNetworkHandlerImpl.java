package com.instabug.apm.networking.handler;

import androidx.annotation.NonNull;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.networking.APMSyncException;
import com.instabug.apm.networking.Endpoints;
import com.instabug.apm.networking.mapping.sessions.SessionMapper;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends sessions as one POST to {@link Endpoints#SYNC_SESSIONS}: the body is the sessions' JSON
 * array, the app token goes in the "application_token" header. The request runs on the calling
 * thread; its outcome reaches the callback (a reply the network manager treats as a failure
 * included, e.g. 429 as a RateLimitedException), and a request that can't be built fails with an
 * {@link APMSyncException}.
 */
public class SyncManagerNetworkHandlerImpl implements SyncManagerNetworkHandler {

    /**
     * Package-private, so other classes in this package can refer to the header name.
     */
    static final String APP_TOKEN_HEADER = "application_token";

    @NonNull
    private final NetworkManager networkManager;
    @NonNull
    private final SessionMapper sessionMapper;
    /**
     * Taken once, when the handler is built, so a logger the ServiceLocator hands out later is not
     * seen here.
     */
    private final Logger apmLogger = ServiceLocator.getApmLogger();

    public SyncManagerNetworkHandlerImpl(@NonNull NetworkManager networkManager, @NonNull SessionMapper sessionMapper) {
        this.networkManager = networkManager;
        this.sessionMapper = sessionMapper;
    }

    @Override
    public void syncSessions(@NonNull List<SessionCacheModel> sessions, Request.Callbacks<RequestResponse, Throwable> callback) {
        String appToken = ServiceLocator.getAppToken();
        // An empty token counts as missing. Both cases fail through the callback, and no request
        // is made.
        if (appToken == null || appToken.isEmpty()) {
            callback.onFailed(new APMSyncException("no app token"));
            return;
        }
        String body;
        // A mapping failure goes to the callback instead of being thrown, so callers handle every
        // outcome in one place.
        try {
            body = sessionMapper.toJsonArray(sessions).toString();
        } catch (JSONException e) {
            callback.onFailed(new APMSyncException("sessions could not be written as JSON: " + e.getMessage()));
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put(APP_TOKEN_HEADER, appToken);
        apmLogger.logSDKDebug("Syncing " + sessions.size() + " APM sessions");
        // The callback is passed on unchanged, so it receives the network manager's own success
        // and failure values.
        networkManager.doRequest(new Request("POST", Endpoints.SYNC_SESSIONS, headers, body), callback);
    }
}
