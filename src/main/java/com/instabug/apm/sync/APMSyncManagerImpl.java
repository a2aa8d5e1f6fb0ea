/*
 * Uploads cached APM sessions in chunks whose per-type item counts stay within the configured
 * request limits. start checks shouldSync and then calls syncOldSessions. That sends the sessions
 * already ready to be sent, or else builds a chunk by fetching and filling sessions one at a time
 * through getNextSession. syncSessionsList marks the chunk with sync status 0 and sends it. On
 * success the callback deletes the status-0 sessions and builds the next chunk, so chunks chain
 * until one comes out empty, and then the last sync time is stored. While rate limited, each
 * marked chunk is deleted without being sent and the chain moves on.
 */
package com.instabug.apm.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider;
import com.instabug.apm.appflow.di.AppFlowServiceLocator;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler;
import com.instabug.apm.cache.model.AppLaunchCacheModel;
import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator;
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider;
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.configuration.APMStateProvider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.handler.applaunch.AppLaunchesHandler;
import com.instabug.apm.handler.executiontraces.ExecutionTracesHandler;
import com.instabug.apm.handler.experiment.ExperimentHandler;
import com.instabug.apm.handler.fragment.FragmentSpansHandler;
import com.instabug.apm.handler.networklog.NetworkLogHandler;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.networking.handler.SyncManagerNetworkHandler;
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider;
import com.instabug.library.networkv2.RateLimitedException;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;

import java.util.ArrayList;
import java.util.List;

public class APMSyncManagerImpl implements APMSyncManager {

    /**
     * Taken from ServiceLocator when the object is created; the handlers below are assigned in the
     * constructor.
     */
    private Logger apmLogger = ServiceLocator.getApmLogger();
    private APMConfigurationProvider apmConfigurationProvider = ServiceLocator.getApmConfigurationProvider();
    private SessionHandler sessionHandler = ServiceLocator.getSessionHandler();
    /**
     * The handlers marked nullable are checked before use, and their data is skipped when they are
     * absent.
     */
    @Nullable
    private SessionMetaDataCacheHandler sessionMetaDataCacheHandler;
    @NonNull
    private AppLaunchesHandler appLaunchesHandler;
    @NonNull
    private NetworkLogHandler networkLogHandler;
    @NonNull
    private ExecutionTracesHandler executionTracesHandler;
    @NonNull
    private UiTraceCacheHandler uiTraceHandler;
    @NonNull
    SyncManagerNetworkHandler syncManagerNetworkHandler;
    @Nullable
    private ExperimentHandler experimentHandler;
    @Nullable
    private FragmentSpansHandler fragmentSpansHandler;
    /**
     * Becomes true once a non-empty chunk reaches syncSessionsList, so the final empty chunk
     * records the last sync time. Nothing in this class sets it back to false.
     */
    @VisibleForTesting
    public boolean shouldSetLastSyncTime = false;


    public APMSyncManagerImpl() {
        sessionMetaDataCacheHandler = ServiceLocator.getSessionMetaDataCacheHandler();
        appLaunchesHandler = ServiceLocator.getAppLaunchesHandler();
        networkLogHandler = ServiceLocator.getNetworkLogHandler();
        executionTracesHandler = ServiceLocator.getExecutionTracesHandler();
        uiTraceHandler = ServiceLocator.getUiTraceCacheHandler();
        syncManagerNetworkHandler = ServiceLocator.getSyncManagerNetworkHandler();
        experimentHandler = ServiceLocator.getExperimentHandler();
        fragmentSpansHandler = ServiceLocator.getFragmentSpansHandler();
    }

    private boolean isDebugModeEnabled() {
        // Both the configuration flag and the runtime debug check must hold.
        return apmConfigurationProvider.isDebugModeEnabled() && ServiceLocator.getDebugUtils().isInDebugMode();
    }

    private boolean isSyncIntervalPassed() {
        // The interval is in seconds and is converted to milliseconds. For example, an interval of
        // 3600 passes once 3,600,000 ms have elapsed since the stored last sync time.
        return System.currentTimeMillis() - apmConfigurationProvider.getLastSyncTime() >= apmConfigurationProvider.getSyncInterval() * 1000L;
    }

    /**
     * Collects the next sessions after the last collected session id until there are no more sessions
     * or a request limit is exceeded, then syncs the collected chunk.
     */
    private void syncNextSessionsChunk() {
        SessionCacheModel cachedSession;
        List<SessionCacheModel> sessionCacheModels = new ArrayList<>();

        // Cursor for getNextSession; each accepted session's id replaces it, so the next fetch
        // continues after that session.
        String lastSyncedSessionId = "-1";

        // Running totals for every session gathered into this chunk so far; they are checked
        // against the limits after each session is added.
        int hotAppLaunchesCount = 0;
        int coldAppLaunchesCount = 0;
        int warmAppLaunchesCount = 0;
        int networkLogsCount = 0;
        int uiTracesCount = 0;
        int executionTracesCount = 0;
        int experimentsCount = 0;
        int fragmentSpansCount = 0;
        int composeSpansCount = 0;
        int webViewTraceCount = 0;
        int appFlowCount = 0;



        do {
            cachedSession = getNextSession(lastSyncedSessionId);
            if (cachedSession == null) {
                break;
            }
            List<AppLaunchCacheModel> appLaunches = cachedSession.getAppLaunches();
            if (appLaunches != null) {
                for (AppLaunchCacheModel appLaunchCache : appLaunches) {
                    // Any type other than warm or cold, including null, is counted as hot.
                    if ("warm".equals(appLaunchCache.getType())) {
                        warmAppLaunchesCount++;
                    } else if ("cold".equals(appLaunchCache.getType())) {
                        coldAppLaunchesCount++;
                    } else {
                        hotAppLaunchesCount++;
                    }
                }
            }

            networkLogsCount += (cachedSession.getNetworkLogs() != null) ? cachedSession.getNetworkLogs().size() : 0;
            uiTracesCount += (cachedSession.getUiTraces() != null) ? cachedSession.getUiTraces().size() : 0;
            // Web view traces come from a stored total count rather than from the size of a list.
            webViewTraceCount += cachedSession.getWebViewTraceTotalCount();
            executionTracesCount += (cachedSession.getExecutionTraces() != null) ? cachedSession.getExecutionTraces().size() : 0;
            experimentsCount += (cachedSession.getExperiments() != null) ? cachedSession.getExperiments().size() : 0;
            fragmentSpansCount += (cachedSession.getFragmentSpans() != null) ? cachedSession.getFragmentSpans().size() : 0;
            composeSpansCount += cachedSession.getComposeSpans() != null ? cachedSession.getComposeSpans().size() : 0;
            appFlowCount += cachedSession.getAppFlows() != null ? cachedSession.getAppFlows().size() : 0;

            // The check runs after this session's items are added to the totals but before the
            // session joins the chunk, so the session that pushes a total past its limit is left
            // out and not marked. For example, with a network log limit of 100 and sessions of 60
            // and 50 logs, the total reaches 110, so the chunk holds only the first session. If
            // the first session alone exceeds a limit, the chunk is empty.
            if (exceededRequestLimit(hotAppLaunchesCount, coldAppLaunchesCount, warmAppLaunchesCount, networkLogsCount, uiTracesCount, executionTracesCount, experimentsCount, fragmentSpansCount, composeSpansCount, webViewTraceCount, appFlowCount)) {
                break;
            }

            sessionCacheModels.add(cachedSession);
            lastSyncedSessionId = cachedSession.getId();

        } while (cachedSession != null);

        // An empty list here ends the chain; syncSessionsList then only records the last sync time
        // if an earlier chunk was sent.
        syncSessionsList(sessionCacheModels);
        apmLogger.logSDKDebug("syncNextSessionsChunk: " + sessionCacheModels.size());
    }

    private boolean exceededRequestLimit(int hotAppLaunchesCount,
                                         int coldAppLaunchesCount,
                                         int warmAppLaunchesCount,
                                         int networkLogsCount,
                                         int uiTracesCount,
                                         int executionTracesCount,
                                         int experimentsCount,
                                         int fragmentSpansCount,
                                         int composeSpansCount, int webViewTraceCount, int appFlowCount) {
        // Each comparison is strict, so a total exactly equal to its limit is still accepted.
        return hotAppLaunchesCount > getLaunchLimitPerRequest("hot") ||
                coldAppLaunchesCount > getLaunchLimitPerRequest("cold") ||
                warmAppLaunchesCount > getLaunchLimitPerRequest("warm") ||
                networkLogsCount > apmConfigurationProvider.getNetworkLogsRequestLimit() ||
                uiTracesCount > apmConfigurationProvider.getUiTraceLimitPerRequest() ||
                executionTracesCount > apmConfigurationProvider.getExecutionTraceLimitPerRequest() ||
                experimentsCount > apmConfigurationProvider.getExperimentsLimitPerRequest() ||
                fragmentSpansCount > apmConfigurationProvider.getFragmentSpansLimitPerRequest() ||
                composeSpansCount > getComposeSpansRequestLimit() ||
                webViewTraceCount > getWebViewsRequestLimit() ||
                appFlowCount > getAppFlowRequestLimit()
                ;
    }

    private int getComposeSpansRequestLimit() {
        ComposeSpansConfigurationProvider composeConfigurations = getComposeConfigurations();
        if (composeConfigurations != null) {
            return composeConfigurations.getRequestLimit();
        }
        // 200 is used when the compose configuration provider is unavailable; the web view and app
        // flow limits use the same fallback.
        return 200;
    }

    private int getWebViewsRequestLimit() {
        WebViewTraceConfigurationProvider webViewTraceConfigurationProvider = ServiceLocator.getWebViewTraceConfigurationProvider();
        return webViewTraceConfigurationProvider != null ? webViewTraceConfigurationProvider.getRequestLimit() : 200;
    }

    private int getAppFlowRequestLimit() {
        AppFlowConfigurationProvider appFlowConfigurationProvider = getAppFlowConfigurationProvider();
        return (appFlowConfigurationProvider != null) ? appFlowConfigurationProvider.getRequestLimit() : 200;
    }

    @Nullable
    private static AppFlowConfigurationProvider getAppFlowConfigurationProvider() {
        return AppFlowServiceLocator.INSTANCE.getConfigurationProvider();
    }

    /**
     * App launch limits are looked up per launch type string: hot, cold or warm.
     */
    private long getLaunchLimitPerRequest(String type) {
        return apmConfigurationProvider.getAppLaunchRequestLimit(type);
    }

    /**
     * Loads every kind of item stored for the session's id and attaches it to the session; a null
     * session is ignored. Data kinds whose handler or provider is null are left as they were
     * loaded.
     */
    private void fillSessionModel(@Nullable SessionCacheModel cachedSession) {
        if (cachedSession != null) {
            String id = cachedSession.getId();
            if (sessionMetaDataCacheHandler != null) {
                cachedSession.setSessionMetaData(sessionMetaDataCacheHandler.getSessionMetaData(id));
            }

            cachedSession.setAppLaunches(appLaunchesHandler.getAppLaunchesForSession(id));
            cachedSession.setNetworkLogs(networkLogHandler.getEndedNetworkLogsForSession(id));
            cachedSession.setExecutionTraces(executionTracesHandler.getExecutionTracesForSession(id));
            cachedSession.setUiTraces(uiTraceHandler.getUiTracesForSession(id));

            ComposeSpansHandler composeSpansHandler = getComposeSpansHandler();
            if (composeSpansHandler != null) {
                cachedSession.setComposeSpans(composeSpansHandler.getForSession(id));
            }

            if (experimentHandler != null) {
                cachedSession.setExperiments(experimentHandler.getSessionExperimentsAsync(id));
            }
            if (fragmentSpansHandler != null) {
                cachedSession.setFragmentSpans(fragmentSpansHandler.getFragmentsForSession(id));
            }
            fillSessionModelWithAppFlows(cachedSession, id);
        }
    }

    /**
     * App flows are attached only when the app flow locator supplies a filler.
     */
    private static void fillSessionModelWithAppFlows(@NonNull SessionCacheModel cachedSession, String id) {
        SessionModelFiller sessionModelFiller = getAppFlowSessionModelFiller();
        if (sessionModelFiller != null) sessionModelFiller.fill(id, cachedSession);
    }

    @Nullable
    private static SessionModelFiller getAppFlowSessionModelFiller() {
        return AppFlowServiceLocator.INSTANCE.getSessionModelFiller();
    }

    @Nullable
    private SessionCacheModel getNextSession(String lastSyncedSessionId) {
        // Returns null when no session follows the given id, which ends the chunk-building loop.
        SessionCacheModel cachedSession = sessionHandler.getNextSession(lastSyncedSessionId);
        if (cachedSession != null) {
            fillSessionModel(cachedSession);
        }
        return cachedSession;
    }

    private void handleRateLimitException(RateLimitedException rateLimitedException) {
        // Stores the period reported by the server, then drops the current chunk in the same way
        // as an existing rate limit.
        apmConfigurationProvider.setApmSessionsLimitedUntil(rateLimitedException.getPeriod());
        handleRateIsLimited();
    }

    private void syncSessionsList(@NonNull List<SessionCacheModel> sessions) {

        if (!sessions.isEmpty()) {
            shouldSetLastSyncTime = true;

            List<String> sessionIds = new ArrayList<>();
            for (SessionCacheModel session : sessions) {
                sessionIds.add(session.getId());
            }

            // Status 0 tags exactly this chunk, so the success callback and the rate-limited path
            // delete only these sessions.
            sessionHandler.changeSessionSyncStatus(sessionIds, 0);

            // Only logs; the sending path itself does not change here.
            if (apmConfigurationProvider.shouldSendLegacyAPMSessions()) {
                apmLogger.logSDKDebug("SDK will send APM sessions on legacy APM sessions URL");
            }

            // While rate limited, no request is sent and the chunk is discarded.
            if (apmConfigurationProvider.isApmSessionsRateLimited()) {
                handleRateIsLimited();
            } else {
                // The start time is cleared back to 0 when the request succeeds.
                apmConfigurationProvider.setLastApmSessionsRequestStartedAt(System.currentTimeMillis());
                syncManagerNetworkHandler.syncSessions(sessions, callback);
            }

        } else {
            // Reached only with an empty list, which happens at the end of a chain.
            if (shouldSetLastSyncTime) { // set lastSyncTime if there is synced session
                apmConfigurationProvider.setLastSyncTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Deletes the marked chunk unsent and builds the next one. While the limit holds, every
     * following chunk is dropped the same way until an empty chunk ends the chain.
     */
    private void handleRateIsLimited() {
        logRateIsLimited();

        // Relies on the chunk having been marked with status 0 by syncSessionsList before this
        // runs.
        sessionHandler.deleteSessionsBySyncStatus(0);

        syncNextSessionsChunk();
    }

    private void logRateIsLimited() {
        apmLogger.d(String.format("You've reached the maximum number of requests in %s. You can read more about our rate limiting policy at this link: https://docs.instabug.com/docs/rate-limits", "APM"));
    }

    /**
     * Handles the result of a sessions sync request.
     */
    @VisibleForTesting
    public Request.Callbacks<RequestResponse, Throwable> callback = new Request.Callbacks<RequestResponse, Throwable>() {
        // Deleting the sent chunk before building the next one stops getNextSession-based chunks
        // from including the same sessions again.
        @Override
        public void onSucceeded(RequestResponse requestResponse) {
            sessionHandler.deleteSessionsBySyncStatus(0);
            apmConfigurationProvider.setLastApmSessionsRequestStartedAt(0);

            APMStateProvider apmStateProvider = ServiceLocator.getApmStateProvider();
            if (apmStateProvider != null) apmStateProvider.resetStoreLimitDroppedSessionCount();

            // Continues the chain; the recursion ends when a chunk comes back empty.
            syncNextSessionsChunk();
        }

        // Failures other than rate limiting are only logged, so the marked sessions stay with
        // status 0 and no further chunk is started.
        @Override
        public void onFailed(Throwable throwable) {
            if (throwable instanceof RateLimitedException) {
                handleRateLimitException((RateLimitedException) throwable);
            } else if (throwable != null && throwable.getMessage() != null) {
                apmLogger.e(throwable.getMessage());
            }
        }
    };

    /**
     * Both compose accessors return null when the compose service locator has nothing to supply,
     * and callers fall back on that.
     */
    @Nullable
    public static ComposeSpansHandler getComposeSpansHandler() {
        return ComposeSpansServiceLocator.INSTANCE.getHandler();
    }

    @Nullable
    public static ComposeSpansConfigurationProvider getComposeConfigurations() {
        return ComposeSpansServiceLocator.INSTANCE.getConfigurationProvider();
    }


    @Override
    public void start() {
        if (shouldSync()) syncOldSessions();
    }

    @Override
    public void start(boolean isTesting) {
        // A testing call skips the shouldSync check.
        if (isTesting || shouldSync()) {
            syncOldSessions();
        }
    }

    @Override
    public boolean shouldSync() {
        // If legacy sessions are not to be sent, nothing syncs, not even in debug mode. Otherwise
        // a sync runs when APM is enabled and the interval has passed, or when debug mode is on.
        if (!apmConfigurationProvider.shouldSendLegacyAPMSessions()) return false;
        return (apmConfigurationProvider.isAPMEnabled() && isSyncIntervalPassed()) || isDebugModeEnabled();
    }

    /**
     * Sessions already ready to be sent go out as a single batch without the per-request limit
     * check. Only when there are none does chunked fetching start, and a successful send also
     * continues with chunks through the callback.
     */
    public void syncOldSessions() {
        List<SessionCacheModel> cachedSessions = sessionHandler.getReadyToBeSentSessions();
        if (!cachedSessions.isEmpty()) {
            for (SessionCacheModel session : cachedSessions) {
                fillSessionModel(session);
            }
            syncSessionsList(cachedSessions);
        } else {
            syncNextSessionsChunk();
        }
    }
}
