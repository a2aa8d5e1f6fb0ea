/*
 * Central static registry for the APM feature: it builds the feature's collaborators on demand
 * (configuration, database-backed cache handlers, handlers, mappers, executors and the WebView
 * tracing objects) and wires them into each other. It caches objects in three ways: strong static
 * fields guarded by the class monitor, weak references that are rebuilt once the referent has been
 * collected, and create methods that return a new object on each call. Many objects depend on
 * getAppContext() and getDatabaseManager(). When either is unavailable, the dependent getters
 * return null without caching anything, so a later call, made once a context exists, builds the
 * object. reset() drops only part of the cached state.
 */
package com.instabug.apm.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.ApmImplementation;
import com.instabug.apm.ApmSessionDataController;
import com.instabug.apm.appStateDispacher.AppStateEventDispatcher;
import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandler;
import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandlerImpl;
import com.instabug.apm.cache.handler.executiontraces.DanglingExecutionTracesCacheHandler;
import com.instabug.apm.cache.handler.executiontraces.DanglingExecutionTracesCacheHandlerImpl;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesCacheHandler;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesCacheHandlerImpl;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesMigrationHandler;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesMigrationHandlerImpl;
import com.instabug.apm.cache.handler.experiment.ExperimentCacheHandler;
import com.instabug.apm.cache.handler.experiment.ExperimentCacheHandlerImpl;
import com.instabug.apm.cache.handler.experiment.mapping.ExperimentCacheMapper;
import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandler;
import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandlerImpl;
import com.instabug.apm.cache.handler.fragments.FragmentSpansEventsCacheHandler;
import com.instabug.apm.cache.handler.fragments.FragmentSpansEventsCacheHandlerImpl;
import com.instabug.apm.cache.handler.networklog.DanglingNetworkLogCacheHandler;
import com.instabug.apm.cache.handler.networklog.DanglingNetworkLogCacheHandlerImpl;
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheHandler;
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheHandlerImpl;
import com.instabug.apm.cache.handler.networklog.NetworkLogMigrationHandler;
import com.instabug.apm.cache.handler.networklog.NetworkLogMigrationHandlerImpl;
import com.instabug.apm.cache.handler.session.SessionCacheHandler;
import com.instabug.apm.cache.handler.session.SessionCacheHandlerImpl;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandlerImpl;
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler;
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandlerImpl;
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler;
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandlerImpl;
import com.instabug.apm.cache.model.ExecutionTraceCacheModel;
import com.instabug.apm.common.concurrent.KeyedExecutorService;
import com.instabug.apm.configuration.APMConfigurationHandler;
import com.instabug.apm.configuration.APMConfigurationHandlerImpl;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.configuration.APMConfigurationProviderImpl;
import com.instabug.apm.configuration.APMPreferencePropertyFactory;
import com.instabug.apm.configuration.APMPreferencePropertyFactoryImpl;
import com.instabug.apm.configuration.APMStateProvider;
import com.instabug.apm.configuration.ConfigurationHandler;
import com.instabug.apm.configuration.ReadOnceAPMPreferencePropertyFactoryImpl;
import com.instabug.apm.fragment.FragmentLifecycleEventListener;
import com.instabug.apm.fragment.FragmentLifecycleEventListenerImpl;
import com.instabug.apm.fragment.FragmentSpansHelper;
import com.instabug.apm.fragment.FragmentSpansHelperImpl;
import com.instabug.apm.handler.applaunch.AppLaunchesHandler;
import com.instabug.apm.handler.applaunch.AppLaunchesHandlerImpl;
import com.instabug.apm.handler.executiontraces.ExecutionTracesHandler;
import com.instabug.apm.handler.executiontraces.ExecutionTracesHandlerImpl;
import com.instabug.apm.handler.experiment.ExperimentHandler;
import com.instabug.apm.handler.experiment.ExperimentHandlerImpl;
import com.instabug.apm.handler.fragment.FragmentSpansHandler;
import com.instabug.apm.handler.fragment.FragmentSpansHandlerImpl;
import com.instabug.apm.handler.networklog.NetworkLogHandler;
import com.instabug.apm.handler.networklog.NetworkLogHandlerImpl;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.handler.session.SessionHandlerImpl;
import com.instabug.apm.handler.uitrace.customuitraces.CustomUiTraceHandler;
import com.instabug.apm.handler.uitrace.uiloading.ActivityEventToUiLoadingModelMapperImpl;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerImpl;
import com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacks;
import com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacksImpl;
import com.instabug.apm.lifecycle.LifecycleCallbacksHandler;
import com.instabug.apm.lifecycle.LifecycleCallbacksHandlerImpl;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProvider;
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProviderImpl;
import com.instabug.apm.networkinterception.external_network_trace.RandomUIntProvider;
import com.instabug.apm.networkinterception.external_network_trace.TimestampProviderSeconds;
import com.instabug.apm.networkinterception.external_network_trace.W3CExternalNetworkTraceIdFactory;
import com.instabug.apm.networkinterception.external_network_trace.W3CExternalNetworkTraceIdInfo;
import com.instabug.apm.networkinterception.external_network_trace.W3CFormatProvider;
import com.instabug.apm.networkinterception.map.ApmNetworkLogNetworkSnapshotMapper;
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepository;
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepositoryImpl;
import com.instabug.apm.networkinterception.sanitization.InstabugRequestSanitizerFactory;
import com.instabug.apm.networkinterception.sanitization.NetworkInterceptionSanitizerFactory;
import com.instabug.apm.networkinterception.sanitization.UserDefinedSanitizerFactory;
import com.instabug.apm.networking.handler.SyncManagerNetworkHandler;
import com.instabug.apm.networking.handler.SyncManagerNetworkHandlerImpl;
import com.instabug.apm.networking.mapping.applaunch.AppLaunchMapper;
import com.instabug.apm.networking.mapping.applaunch.AppLaunchMapperImpl;
import com.instabug.apm.networking.mapping.executiontraces.ExecutionTraceMapperImpl;
import com.instabug.apm.networking.mapping.experiment.ExperimentMapper;
import com.instabug.apm.networking.mapping.experiment.ExperimentMapperImpl;
import com.instabug.apm.networking.mapping.fragment_span.FragmentSpanMapper;
import com.instabug.apm.networking.mapping.fragment_span.FragmentSpanMapperImpl;
import com.instabug.apm.networking.mapping.networklog.APMNetworkLogMapper;
import com.instabug.apm.networking.mapping.networklog.APMNetworkLogMapperImpl;
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller;
import com.instabug.apm.networking.mapping.sessions.SessionMapper;
import com.instabug.apm.networking.mapping.sessions.SessionMapperImpl;
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller;
import com.instabug.apm.networking.mapping.uiloading.UiLoadingMapper;
import com.instabug.apm.networking.mapping.uiloading.UiLoadingMapperImpl;
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapper;
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapperImpl;
import com.instabug.apm.preferences.ApmPreferences;
import com.instabug.apm.sanitization.Sanitizer;
import com.instabug.apm.sync.APMSyncManager;
import com.instabug.apm.sync.APMSyncManagerImpl;
import com.instabug.apm.uitrace.UiTraceSessionFeatureJsonFiller;
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks;
import com.instabug.apm.uitrace.di.UiTracesServiceLocator;
import com.instabug.apm.util.ContextUtils;
import com.instabug.apm.util.debug.DebugUtils;
import com.instabug.apm.util.debug.DebugUtilsImpl;
import com.instabug.apm.util.device.APMDeviceStateProvider;
import com.instabug.apm.util.device.APMDeviceStateProviderImpl;
import com.instabug.apm.util.logging.APMLogPenaltyHandler;
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast;
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast;
import com.instabug.apm.v3_session_data_readiness.APMSessionLazyDataProvider;
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessManager;
import com.instabug.apm.v3_session_data_readiness.APMV3SessionSyncNotifier;
import com.instabug.apm.v3_session_data_readiness.APMV3SessionSyncNotifierImpl;
import com.instabug.apm.webview.vital.InstabugWebViewVitalJSInterface;
import com.instabug.apm.webview.webview_trace.WebViewCacheModelToJsonMapper;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationHandler;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProviderImpl;
import com.instabug.apm.webview.webview_trace.flow.WebViewCompositeFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewTimeThresholdFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewEventFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewVitalCapturingFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewNewTraceFlow;
import com.instabug.apm.webview.webview_trace.handler.APMWebViewTraceCacheHandler;
import com.instabug.apm.webview.webview_trace.handler.APMWebViewTraceCacheHandlerImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandlerImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListenerImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceVitalListenerFactory;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceModelWrapper;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepository;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepositoryImpl;
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager;
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManagerImpl;
import com.instabug.apm.webview.webview_trace.model.WebViewVitalsToJsonStringMapper;
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModelToCacheModelMapper;
import com.instabug.apm.webview.webview_trace.util.WebViewSizeEventResolver;
import com.instabug.apm.webview.webview_trace.util.WebViewTraceUrlSanitizer;
import com.instabug.apm.webview.webview_trace.util.WebViewTraceUrlSanitizerImpl;
import com.instabug.library.AppLaunchIDProvider;
import com.instabug.library.Instabug;
import com.instabug.library.SpanIDProvider;
import com.instabug.library.core.eventbus.OnSessionCrashedEventBus;
import com.instabug.library.factory.ParameterizedFactory;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler;
import com.instabug.library.map.Mapper;
import com.instabug.library.map.TwoWayMapper;
import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator;
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.utils.IBGDomainProvider;
import com.instabug.library.sessionV3.providers.FeatureSessionDataController;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.DeviceStateProvider;
import com.instabug.library.util.LimitConstraintApplier;
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot;
import com.instabug.library.util.threading.OrderedExecutorService;
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.library.util.threading.PriorityThreadFactory;

import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ServiceLocator {

    /**
     * Kept as the concrete type so that one object can be returned through both
     * APMConfigurationProvider and APMStateProvider.
     */
    private static APMConfigurationProviderImpl configurationProvider;
    private static APMConfigurationHandler configuration;

    /**
     * Raw map from executor name to its single-thread pool, filled by createExecutor() and dropped
     * as a whole by reset().
     */
    private static Map executors;
    private static ExecutionTracesHandler executionTraceHandler;
    private static ExecutionTracesCacheHandler executionTraceCache;
    private static DanglingExecutionTracesCacheHandler danglingExecutionTracesCacheHandler;
    private static AppLaunchesHandler appLaunchHandler;
    private static AppLaunchCacheHandler appLaunchCache;
    private static SessionHandler sessionHandler;
    private static SessionMetaDataCacheHandler sessionMetaDataCacheHandler;
    private static LifecycleCallbacksHandler lifecycleCallbacks;
    private static NetworkInterceptionConfigurationProvider networkInterceptionConfiguration;
    /**
     * Weakly held: the handler stays cached only while something else keeps a strong reference to
     * it, and it is rebuilt on the next call after collection.
     */
    private static WeakReference networkHandlerRef;
    private static APMSyncManager syncService;
    private static NetworkLogHandler networkLogHandler;

    private static WeakReference sessionsMapperRef;
    /**
     * Set through setAppContext(); while null, getAppContext() falls back to the SDK's own
     * application context.
     */
    private static Context appContext;
    /**
     * Holds DatabaseManager weakly, so the locator itself never keeps the manager alive.
     */
    private static WeakReference databaseManagerRef;

    private static WeakReference uiTraceMapperRef;

    private static UiTraceCacheHandler uiTraceCacheHandler;
    private static UiLoadingMetricCacheHandler uiLoadingMetricCacheHandler;
    private static ExperimentHandler experimentHandler;
    private static NetworkInterceptionRepository networkRepository;
    /**
     * The volatile fields here are read outside the lock by their double-checked getters; volatile
     * makes a reference published inside the synchronized block visible to those unlocked reads.
     */
    private static volatile FragmentSpansCacheHandler fragmentSpansCacheHandler;
    private static volatile FragmentSpansEventsCacheHandler fragmentSpansEventsCacheHandler;
    private static volatile FragmentSpansHandler fragmentHandler;
    private static volatile FragmentSpansHelper fragmentSpansHelper;
    private static volatile FragmentLifecycleEventListener fragmentLifecycleEventListener;
    private static volatile FeatureSessionDataController sessionDataController;
    private static BatteryLevelChangeBroadcast batteryLevelChangeBroadcast;
    private static PowerSaveModeBroadcast powerSaveModeBroadcast;
    /**
     * Built once on first use and never cleared; the factory produces W3C-style external trace
     * ids.
     */
    private static volatile ParameterizedFactory<W3CExternalNetworkTraceIdInfo, String> externalNetworkTraceFactory;

    private static volatile WebViewTraceConfigurationProvider webviewTraceConfiguration;
    /**
     * Weak, volatile references: the getters read them without the lock and rebuild the object
     * inside the lock when the referent is gone.
     */
    private static volatile WeakReference webViewTraceCacheHandlerRef;
    private static volatile WeakReference webviewTraceControllerRef;
    private static volatile WebViewTraceManager webviewTraceManager;


    private static volatile WeakReference webViewSizeEventResolverRef;
    private static volatile AppStateEventDispatcher appStateDispatcher;
    private static volatile APMSessionLazyDataProvider sessionLazyDataProvider;
    private static volatile WeakReference v3SessionSyncNotifierRef;

    /**
     * A context stored here takes precedence over Instabug's application context in
     * getAppContext(); storing null brings the fallback back.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Resolution order: the stored context first, then Instabug's application context if the SDK
     * is built, otherwise null. The fallback is never written back to appContext, so a later
     * setAppContext() still wins.
     */
    public static synchronized Context getAppContext(){
        if (appContext == null) {
            if (Instabug.isBuilt()) {
                return Instabug.getApplicationContext();
            } else {
                return null;
            }
        }
        return appContext;
    }

    @Nullable
    public static Context getContext() {
        // Plain alias of getAppContext(), so it has the same null cases.
        return getAppContext();
    }

    /**
     * The monitor that every getter here shares (the class itself), for the feature locators.
     */
    @NonNull
    public static Object getServiceLocatorLock() {
        return ServiceLocator.class;
    }

    /**
     * Despite the get prefix, this builds a new Logger on each call, all of them on the one shared
     * configuration provider.
     */
    public static Logger getApmLogger(){return createLogger();}

    public static Logger createLogger(){
        return new Logger(getApmConfigurationProvider());
    }

    /**
     * Delegates to the ApmPreferences singleton; the synchronized modifier only serializes callers
     * of this method through the class monitor.
     */
    public static synchronized SharedPreferences getSharedPreferences() {
        return ApmPreferences.INSTANCE.getSharedPreferences();
    }

    /**
     * Built once and then cached. The two handler providers passed here are fresh objects,
     * but the handler keeps whatever it was given for its whole lifetime.
     */
    public static synchronized APMConfigurationHandler getConfiguration() {
        // The nested getters are also static synchronized on this class; Java monitors are
        // reentrant, so calling them while holding the lock does not deadlock.
        // getNetworkInterceptionConfiguration() can return null when shared preferences are
        // missing, and the handler is then built and cached with that null.
        if (configuration == null) {
            configuration = new APMConfigurationHandlerImpl(getApmConfigurationProvider(),
                    getNetworkInterceptionConfiguration(),
                    createSDKConfigurationHandlersProvider(),
                    createAPMConfigurationHandlersProvider(),
                    createLogger()
            );
        }
        return configuration;
    }

    public static APMConfigurationProvider getApmConfigurationProvider() {
        return getApmConfigurationProviderImpl();
    }

    public static APMStateProvider getApmStateProvider() {
        return getApmConfigurationProviderImpl();
    }

    /**
     * One instance backs both getApmConfigurationProvider() and getApmStateProvider(). Changes
     * seen through one interface are seen through the other.
     */
    private static synchronized APMConfigurationProviderImpl getApmConfigurationProviderImpl() {
        // The LimitConstraintApplier is looked up once, here, and the provider keeps it for as
        // long as the provider is cached.
        if (configurationProvider == null) {
            configurationProvider = new APMConfigurationProviderImpl(getLimitConstraintApplier());
        }
        return configurationProvider;
    }

    /**
     * Not cached in this class; each call asks CoreServiceLocator.
     */
    public static LimitConstraintApplier getLimitConstraintApplier() {
        return CoreServiceLocator.getLimitConstraintApplier();
    }

    /**
     * Returns null in two cases: no context is available, or DatabaseManager.getInstance() throws.
     * The exception is logged and swallowed, and the old reference is left as it was, so the next
     * call tries again.
     */
    public static synchronized DatabaseManager getDatabaseManager() {

        // Rebuilds the reference when none was stored yet or when its referent has been
        // garbage-collected.
        if (databaseManagerRef == null || databaseManagerRef.get() == null) {
            if (getAppContext() != null) {
                try {
                    // Only a weak reference to the shared instance is kept; callers that need the
                    // manager for longer must hold it themselves.
                    databaseManagerRef = new WeakReference(DatabaseManager.getInstance());
                } catch (Exception e) {
                    createLogger().logSDKError("Error while getting database manager: " + e.getMessage());
                    return null;
                }
            } else {
                return null;
            }
        }

        return (DatabaseManager) databaseManagerRef.get();
    }

    /**
     * A new NetworkManager on each call; nothing is shared between callers.
     */
    public static NetworkManager createNetworkManager() {
        return new NetworkManager();
    }

    public static synchronized ExecutionTracesHandler getExecutionTracesHandler() {
        // Cached until reset() clears it; the next call after reset() builds a new handler.
        if (executionTraceHandler == null)
            executionTraceHandler = new ExecutionTracesHandlerImpl();
        return executionTraceHandler;
    }

    /**
     * Executors are cached per name. For example, two calls with "traces" return the same pool,
     * while "traces" and "logs" get separate pools. After reset() the map is gone, so the same
     * name produces a new pool, and executors handed out earlier keep running on their own.
     */
    public synchronized static Executor createExecutor(String name) {
        if (executors == null) {
            // Created lazily here and again after reset() nulls the field.
            executors = new ConcurrentHashMap<>();
        }

        // The map is raw, so the stored value is cast back to Executor.
        Executor executor = (Executor) executors.get(name);
        if (executor == null) {
            // Core and maximum size are both 1, so each named pool runs its tasks on one worker,
            // one at a time. The unbounded LinkedBlockingQueue queues extra tasks instead of
            // rejecting them.
            executor = new ThreadPoolExecutor(
                    1,
                    1,
                    30,
                    TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>(),
                    new PriorityThreadFactory(name, android.os.Process.THREAD_PRIORITY_BACKGROUND));

            executors.put(name, executor);
        }
        return executor;
    }


    public static synchronized ExecutionTracesCacheHandler getExecutionTracesCacheHandler() {
        // getDatabaseManager() may return null here, and the handler is then built and cached with
        // that null rather than retried. reset() clears it.
        if (executionTraceCache == null)
            executionTraceCache = new ExecutionTracesCacheHandlerImpl(getDatabaseManager(), createLogger());
        return executionTraceCache;

    }

    /**
     * Unlike getExecutionTracesCacheHandler(), this one is not cleared by reset(), so once built
     * it lives for the rest of the process.
     */
    public static synchronized DanglingExecutionTracesCacheHandler getDanglingExecutionTracesCacheHandler() {
        if (danglingExecutionTracesCacheHandler == null)
            danglingExecutionTracesCacheHandler = new DanglingExecutionTracesCacheHandlerImpl(getDatabaseManager(), createLogger());

        return danglingExecutionTracesCacheHandler;
    }

    /**
     * Only the fields listed below are cleared. Configuration, session, network-log, fragment,
     * WebView, broadcast and repository objects survive, as do executors already handed out,
     * because only the map that finds them is dropped.
     */
    public synchronized static void reset() {
        executors = null;
        syncService = null;
        executionTraceHandler = null;
        executionTraceCache = null;
        appLaunchHandler = null;
        appLaunchCache = null;
        uiTraceCacheHandler = null;
        experimentHandler = null;
    }

    public static synchronized Mapper<List<ExecutionTraceCacheModel>, JSONArray> getExecutionTracesMapper() {
        // The mapper comes from ExecutionTraceMapperImpl.create() on each call; this class does
        // not cache it.
        return ExecutionTraceMapperImpl.create();
    }


    public static synchronized APMSyncManager getSyncService() {
        // Lazily created and cleared by reset(), so the object returned after a reset can differ
        // from the one returned before it.
        if (syncService == null) {
            syncService = new APMSyncManagerImpl();
        }

        return syncService;
    }

    public static synchronized AppLaunchesHandler getAppLaunchesHandler() {
        if (appLaunchHandler == null) {
            // Cleared by reset(), like the app launch cache below.
            appLaunchHandler = new AppLaunchesHandlerImpl();
        }

        return appLaunchHandler;
    }

    public static synchronized AppLaunchCacheHandler getAppLaunchCacheHandler() {

        if (appLaunchCache == null) {
            // Built with whatever getDatabaseManager() returns at that moment, null included.
            appLaunchCache = new AppLaunchCacheHandlerImpl(getDatabaseManager(), createLogger());
        }
        return appLaunchCache;
    }

    public static AppLaunchMapper getAppLaunchMapper() {
        return new AppLaunchMapperImpl();
    }

    /**
     * Cached after the first call. createNetworkLogHandler() below is the uncached path and gives
     * a new handler each time.
     */
    public static synchronized NetworkLogHandler getNetworkLogHandler() {
        if (networkLogHandler == null) {
            networkLogHandler = createNetworkLogHandler();
        }
        return networkLogHandler;
    }

    public static NetworkLogHandler createNetworkLogHandler() {
        return new NetworkLogHandlerImpl();
    }

    /**
     * A new cache handler on each call, each with its own logger. A null database manager is
     * passed through unchanged.
     */
    public static DanglingNetworkLogCacheHandler createDanglingNetworkLogCacheHandler() {
        return new DanglingNetworkLogCacheHandlerImpl(getDatabaseManager(), createLogger());
    }

    /**
     * Same pattern as the dangling cache handler above: new on each call, built on the current
     * database manager.
     */
    public static NetworkLogCacheHandler createNetworkLogCacheHandler() {
        return new NetworkLogCacheHandlerImpl(getDatabaseManager(), createLogger());
    }

    /**
     * A new mapper on each call.
     */
    public static APMNetworkLogMapper getNetworkLogMapper() {
        return new APMNetworkLogMapperImpl();
    }

    public static ExceptionHandler createExceptionHandler() {
        // Failures handled through this ExceptionHandler go to an APMLogPenaltyHandler that writes
        // through a new Logger.
        return new ExceptionHandler().withPenalty(new APMLogPenaltyHandler(createLogger()));
    }

    /**
     * Built once. One logger is shared by the handler and its private SessionCacheHandlerImpl,
     * while the metadata cache comes from the shared getter and may be null if the database is
     * unavailable; that null is kept for the handler's lifetime.
     */
    public static synchronized SessionHandler getSessionHandler() {
        if (sessionHandler == null) {
            Logger logger = createLogger();

            SessionMetaDataCacheHandler metaDataCacheHandler = getSessionMetaDataCacheHandler();
            SessionHandlerImpl sessionHandler =
                    new SessionHandlerImpl(
                            getApmConfigurationProvider(),
                            new SessionCacheHandlerImpl(getDatabaseManager(), logger),
                            metaDataCacheHandler,
                            logger);

            // The local variable shadows the field, so the write has to name the class explicitly.
            ServiceLocator.sessionHandler = sessionHandler;
        }
        return sessionHandler;
    }

    /**
     * Null while the database is unavailable; nothing is cached then, so the next call retries.
     */
    @Nullable
    public static synchronized SessionMetaDataCacheHandler getSessionMetaDataCacheHandler() {
        if (sessionMetaDataCacheHandler == null) {
            DatabaseManager databaseManager = getDatabaseManager();
            if (databaseManager == null) {
                return null;
            }
            sessionMetaDataCacheHandler = new SessionMetaDataCacheHandlerImpl(databaseManager, createLogger());
        }
        return sessionMetaDataCacheHandler;
    }

    /**
     * The context and isApmEnabled arguments matter only on the first call; later calls return the
     * cached handler whatever they pass. The lambda captures the context and passes it to
     * ContextUtils.resolve each time the handler asks for it, instead of resolving it once here.
     */
    public static synchronized LifecycleCallbacksHandler getAppLifecycleHandler(final Context context, boolean isApmEnabled) {
        if (lifecycleCallbacks == null)
            lifecycleCallbacks = new LifecycleCallbacksHandlerImpl(() -> ContextUtils.resolve(context), isApmEnabled, createAppLaunchLifeCycleCallbacks());
        return lifecycleCallbacks;
    }

    /**
     * Each call returns a new AppLaunchLifeCycleCallbacksImpl; getAppLifecycleHandler() uses it
     * once, at construction.
     */
    public static synchronized AppLaunchLifeCycleCallbacks createAppLaunchLifeCycleCallbacks() {
        return new AppLaunchLifeCycleCallbacksImpl();
    }

    /**
     * Returns null until getAppLifecycleHandler() has created the handler; this method never
     * creates one itself.
     */
    public static synchronized LifecycleCallbacksHandler getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public static synchronized UiTraceCacheHandler getUiTraceCacheHandler() {
        // Cleared by reset(), whereas the UI loading metric cache handler below is not.
        if (uiTraceCacheHandler == null)
            uiTraceCacheHandler = new UiTraceCacheHandlerImpl();
        return uiTraceCacheHandler;
    }

    public static synchronized UiLoadingMetricCacheHandler getUiLoadingMetricCacheHandler() {
        if (uiLoadingMetricCacheHandler == null)
            uiLoadingMetricCacheHandler = new UiLoadingMetricCacheHandlerImpl();
        return uiLoadingMetricCacheHandler;
    }

    public static APMDeviceStateProvider getDeviceStateProvider(){
        // A new provider on each call.
        return new APMDeviceStateProviderImpl();
    }

    /**
     * Null while no context is available. Nothing is cached in that case, so a later call made
     * after a context exists builds the receiver once and keeps it.
     */
    public static synchronized BatteryLevelChangeBroadcast getBatteryBroadcastReceiver(){
        if (batteryLevelChangeBroadcast == null) {
            Context context = getAppContext();
            if (context == null) {
                return null;
            }
            batteryLevelChangeBroadcast = new BatteryLevelChangeBroadcast(context);
        }
        return batteryLevelChangeBroadcast;
    }

    /**
     * Same contract as getBatteryBroadcastReceiver(): null without a context, retried on the next call.
     */
    public static synchronized PowerSaveModeBroadcast getPowerSaveModeBroadcastReceiver(){
        if (powerSaveModeBroadcast == null) {
            Context context = getAppContext();
            if (context == null) {
                return null;
            }
            powerSaveModeBroadcast = new PowerSaveModeBroadcast(context);

        }
        return powerSaveModeBroadcast;
    }

    /**
     * A new handler on every call, one per screen.
     */
    public static UiLoadingMetricHandler getUiLoadingMetricHandler() {
        return new UiLoadingMetricHandlerImpl(new ActivityEventToUiLoadingModelMapperImpl(), createLogger());
    }

    /**
     * A new mapper on each call; getUiTraceMapper() builds one through here.
     */
    public static UiLoadingMapper createUiLoadingMapper(){
        return new UiLoadingMapperImpl();
    }

    /**
     * A new mapper, with a new fillers provider, is built only when no live mapper is referenced.
     * The returned local is a strong reference, so the mapper survives while the caller holds it.
     */
    public static synchronized SessionMapper getSessionsMapper() {
        SessionMapper sessionBasedDataMapper;
        if (sessionsMapperRef == null || sessionsMapperRef.get() == null) {
            Provider<SessionFeatureJsonFiller[]> dependencies = createSessionJsonFillersProvider();
            sessionBasedDataMapper = new SessionMapperImpl(dependencies);
            sessionsMapperRef = new WeakReference(sessionBasedDataMapper);
        } else {
            sessionBasedDataMapper = (SessionMapper) sessionsMapperRef.get();
        }
        return sessionBasedDataMapper;
    }


    public static synchronized SyncManagerNetworkHandler getSyncManagerNetworkHandler() {
        SyncManagerNetworkHandler networkHandler;
        if (networkHandlerRef == null || networkHandlerRef.get() == null) {
            // getSessionsMapper() takes the class monitor again on the same thread, which Java
            // allows. A new NetworkManager is created each time the handler itself is rebuilt.
            networkHandler = new SyncManagerNetworkHandlerImpl(createNetworkManager(), getSessionsMapper());
            networkHandlerRef = new WeakReference(networkHandler);
        } else {
            networkHandler = (SyncManagerNetworkHandler) networkHandlerRef.get();
        }
        return networkHandler;
    }


    public static synchronized UiTraceMapper getUiTraceMapper() {
        UiTraceMapper uiTraceMapper;
        if (uiTraceMapperRef == null || uiTraceMapperRef.get() == null) {
            // Each rebuild creates its own UI loading mapper and WebView cache-model mapper.
            uiTraceMapper = new UiTraceMapperImpl(createUiLoadingMapper(), new WebViewCacheModelToJsonMapper());
            uiTraceMapperRef = new WeakReference(uiTraceMapper);
        } else {
            uiTraceMapper = (UiTraceMapper) uiTraceMapperRef.get();
        }
        return uiTraceMapper;
    }

    public static SessionFeatureJsonFiller getUiTracesSessionFeatureJsonFiller() {
        // A new filler on each call, wrapping the weakly cached UI trace mapper.
        return new UiTraceSessionFeatureJsonFiller(getUiTraceMapper());
    }

    public static DebugUtils getDebugUtils() {
        return new DebugUtilsImpl();
    }

    public static String getAppToken() {
        // Read from SettingsManager on each call; no value is stored here.
        return SettingsManager.getInstance().getAppToken();
    }

    public static ExecutionTracesMigrationHandler createExecutionTracesMigrationHandler() {
        // Reuses the cached execution-trace caches and the PoolProvider sync executor. The session
        // metadata cache may be null when the database is unavailable.
        return new ExecutionTracesMigrationHandlerImpl(getExecutionTracesCacheHandler(), getDanglingExecutionTracesCacheHandler(), getApmConfigurationProvider(), PoolProvider.getSyncExecutor(), getSessionMetaDataCacheHandler());
    }

    public static NetworkLogMigrationHandler createNetworkLogMigrationHandler() {
        // Unlike the execution-trace migration handler, this one gets new network-log cache
        // handlers on each call.
        return new NetworkLogMigrationHandlerImpl(
                createNetworkLogCacheHandler(),
                createDanglingNetworkLogCacheHandler(),
                getApmConfigurationProvider(),
                getSessionMetaDataCacheHandler());
    }

    /**
     * Same instance as getCustomUiTraceHandlerActivityCallbacks(), exposed through a different interface.
     */
    public static synchronized CustomUiTraceHandler getCustomUiTraceHandler() {
        return UiTracesServiceLocator.getCustomUiTraceHandler();
    }

    /**
     * Same instance as getCustomUiTraceHandler(), returned here through the activity-callbacks
     * interface.
     */
    public static synchronized APMUiTraceActivityCallbacks getCustomUiTraceHandlerActivityCallbacks() {
        return UiTracesServiceLocator.getCustomUiTraceHandler();
    }

    public static OnSessionCrashedEventBus getOnSessionCrashedEventBus() {
        // Returns the OnSessionCrashedEventBus singleton.
        return OnSessionCrashedEventBus.getInstance();
    }

    public static synchronized Executor getSyncExecutor() {
        return PoolProvider.getSyncExecutor();
    }

    public static Executor getBackgroundExecutor() {
        // The shared background executor from PoolProvider.
        return PoolProvider.getInstance().getBackgroundExecutor();
    }

    /**
     * Returns the same executor as getBackgroundExecutor(); no separate IO pool is created.
     */
    public static Executor getIOExecutor() {
        return getBackgroundExecutor();
    }

    public static synchronized Executor getSingleThreadExecutor(@NonNull String tag) {
        // One single-thread executor per tag, as supplied by PoolProvider.
        return PoolProvider.getSingleThreadExecutor(tag);
    }

    public static ExperimentMapper createExperimentMapper() {
        return new ExperimentMapperImpl();
    }

    /**
     * A new cache handler on each call, or null when the database manager or the experiment mapper
     * is unavailable.
     */
    public static ExperimentCacheHandler createExperimentCache() {
        DatabaseManager dbManager = getDatabaseManager();
        Logger logger = createLogger();
        TwoWayMapper experimentMapper = ExperimentCacheMapper.getMapper();
        if (dbManager == null || logger == null || experimentMapper == null) {
            return null;
        }
        return new ExperimentCacheHandlerImpl(dbManager, logger, experimentMapper);

    }

    /**
     * If any dependency is null, nothing is cached and the method returns null, so the next call
     * tries again. reset() also clears it.
     */
    public static synchronized ExperimentHandler getExperimentHandler() {
        if (experimentHandler == null) {
            ExperimentCacheHandler experimentCache = createExperimentCache();
            SessionMetaDataCacheHandler sessionCache = getSessionMetaDataCacheHandler();
            APMConfigurationProvider configurationProvider = getApmConfigurationProvider();
            Logger logger = createLogger();

            if (experimentCache != null && sessionCache != null && configurationProvider != null && logger != null) {
                experimentHandler = new ExperimentHandlerImpl(experimentCache, sessionCache, configurationProvider, logger);
            }
        }
        return experimentHandler;
    }

    public static FragmentSpanMapper getFragmentSpanMapper() {
        return new FragmentSpanMapperImpl();
    }

    /**
     * Double-checked locking on ServiceLocator.class, the same monitor the static synchronized
     * getters use. A null result from createFragmentsCacheHandler() leaves the field null, so
     * later calls retry.
     */
    public static FragmentSpansCacheHandler getFragmentSpansCacheHandler() {
        if (fragmentSpansCacheHandler == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentSpansCacheHandler == null) {
                    fragmentSpansCacheHandler = createFragmentsCacheHandler();
                }
            }
        }

        return fragmentSpansCacheHandler;
    }

    private static FragmentSpansCacheHandlerImpl createFragmentsCacheHandler() {
        DatabaseManager databaseManager = getDatabaseManager();

        if (databaseManager == null) {
            return null;
        }

        // Span ids come from the AppLaunchIDProvider singleton returned by getSpanIdProvider().
        return new FragmentSpansCacheHandlerImpl(createLogger(), databaseManager, getSpanIdProvider());

    }

    public static FragmentSpansEventsCacheHandler getFragmentSpansEventsCacheHandler() {
        if (fragmentSpansEventsCacheHandler == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentSpansEventsCacheHandler == null) {
                    DatabaseManager databaseManager = getDatabaseManager();
                    if (databaseManager == null) {
                        // Returns from inside the synchronized block without writing the field, so
                        // a database that becomes available later is picked up on the next call.
                        return null;
                    }
                    fragmentSpansEventsCacheHandler = new FragmentSpansEventsCacheHandlerImpl(createLogger(), databaseManager);
                }
            }
        }

        return fragmentSpansEventsCacheHandler;
    }

    public static FragmentSpansHandler getFragmentSpansHandler() {
        if (fragmentHandler == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentHandler == null) {
                    // A null result from createFragmentHandler() leaves the field unset, so the
                    // next call runs the whole construction again.
                    fragmentHandler = createFragmentHandler();
                }
            }
        }

        return fragmentHandler;
    }

    /**
     * Returns null while the database-backed caches or the session metadata cache are unavailable.
     * getFragmentSpansHandler() then keeps retrying on later calls.
     */
    private static FragmentSpansHandler createFragmentHandler() {
        // These getters lock the same monitor again on the same thread; reentrancy makes the
        // nested calls safe.
        FragmentSpansCacheHandler fragmentsCache = getFragmentSpansCacheHandler();
        FragmentSpansEventsCacheHandler eventsCache = getFragmentSpansEventsCacheHandler();
        SessionMetaDataCacheHandler sessionCache = getSessionMetaDataCacheHandler();

        if (fragmentsCache == null || eventsCache == null || sessionCache == null) {
            return null;
        }

        return new FragmentSpansHandlerImpl(
                fragmentsCache,
                eventsCache,
                sessionCache,
                getApmConfigurationProvider(),
                createLogger()
        );
    }


    @NonNull
    public static FeatureSessionDataController getSessionDataController() {
        if (sessionDataController == null) {
            synchronized (ServiceLocator.class) {
                if (sessionDataController == null) {
                    sessionDataController = new ApmSessionDataController(createSessionModelFillersProvider());
                }
            }
        }
        return sessionDataController;
    }

    /**
     * Built once. The listener is created as part of building the helper, so the first call here
     * also fixes which handler provider the listener keeps.
     */
    public static FragmentSpansHelper getFragmentSpansHelper() {
        if (fragmentSpansHelper == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentSpansHelper == null) {
                    fragmentSpansHelper = createFragmentSpansHelper();
                }
            }
        }

        return fragmentSpansHelper;
    }

    /**
     * The same handler provider is handed to both the listener and the helper, so they store
     * through one handler.
     */
    private static FragmentSpansHelper createFragmentSpansHelper() {
        // Construction order matters: getFragmentLifecycleEventListener(source) runs before the
        // helper is built. If the listener already exists, it keeps the provider it was given
        // earlier.
        FragmentSpansHandlerProvider source = new FragmentSpansHandlerProvider();
        return new FragmentSpansHelperImpl(
                getApmConfigurationProvider(),
                getFragmentLifecycleEventListener(source),
                source,
                getFragmentEventExecutor(),
                createLogger());
    }

    /**
     * The provider is used only when the listener is first created. Later calls return the cached
     * listener whatever provider they pass.
     */
    public static FragmentLifecycleEventListener getFragmentLifecycleEventListener(Provider<FragmentSpansHandler> provider) {
        if (fragmentLifecycleEventListener == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentLifecycleEventListener == null) {
                    // The listener also takes the shared session handler, which
                    // getSessionHandler() builds if needed.
                    fragmentLifecycleEventListener = new FragmentLifecycleEventListenerImpl(provider, getSessionHandler());
                }
            }
        }

        return fragmentLifecycleEventListener;
    }

    /**
     * Null when shared preferences are unavailable; otherwise a new factory on each call.
     */
    public static APMPreferencePropertyFactory getAPMPreferencePropertyFactory() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) return null;
        return new APMPreferencePropertyFactoryImpl(prefs);
    }

    /**
     * Same null rule as getAPMPreferencePropertyFactory(), but it builds the read-once variant.
     */
    public static APMPreferencePropertyFactory getReadOnceAPMPreferencePropertyFactory() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return null;
        }
        return new ReadOnceAPMPreferencePropertyFactoryImpl(prefs);
    }

    /**
     * Cached only when both dependencies are present. A null preference factory leaves the field
     * null, so the next call tries again.
     */
    public static synchronized NetworkInterceptionConfigurationProvider getNetworkInterceptionConfiguration() {
        if (networkInterceptionConfiguration == null) {
            APMConfigurationProvider apmConfiguration = getApmConfigurationProvider();

            APMPreferencePropertyFactory configurationStore = getAPMPreferencePropertyFactory();
            if (configurationStore != null && apmConfiguration != null) {
                // The third argument is a new IsCurrentPlatformCpProvider, created once along with
                // the cached configuration.
                networkInterceptionConfiguration = new NetworkInterceptionConfigurationProviderImpl(apmConfiguration, configurationStore, new IsCurrentPlatformCpProvider());
            }
        }

        return networkInterceptionConfiguration;
    }

    /**
     * A new mapper on each call, from APMNetworkLog to NetworkLogSnapshot.
     */
    public static Mapper<APMNetworkLog, NetworkLogSnapshot> createNetworkInterceptionMapper() {
        return new ApmNetworkLogNetworkSnapshotMapper();
    }

    /**
     * Builds a new factory and sanitizer on every call. The sanitizer chain is chosen by
     * NetworkInterceptionSanitizerFactory from the interceptor type.
     */
    public static Sanitizer<APMNetworkLog> createSanitizer(int interceptorType) {
        return new NetworkInterceptionSanitizerFactory(
                createInstabugRequestSanitizerFactory(),
                createUserDefinedSanitizerFactory())
                .create(interceptorType);
    }

    @NonNull
    private static InstabugRequestSanitizerFactory createInstabugRequestSanitizerFactory() {
        // The network interception configuration passed here may be null when shared preferences
        // are unavailable.
        return new InstabugRequestSanitizerFactory(getNetworkInterceptionConfiguration(), IBGDomainProvider.INSTANCE);
    }

    @NonNull
    private static UserDefinedSanitizerFactory createUserDefinedSanitizerFactory() {
        // Combines a new mapper and logger with the shared configuration provider and the cached
        // network repository.
        return new UserDefinedSanitizerFactory(
                createNetworkInterceptionMapper(),
                getApmConfigurationProvider(),
                getNetworkRepository(),
                createLogger()
        );
    }

    public static synchronized NetworkInterceptionRepository getNetworkRepository() {
        // Built once and never cleared, not even by reset().
        if (networkRepository == null) {
            networkRepository = new NetworkInterceptionRepositoryImpl();
        }
        return networkRepository;
    }

    /**
     * Every network-log task is posted to PoolProvider's ordered IO tasks under the same key,
     * "network_log_thread_executor".
     */
    public static void postNetworkLogTask(Runnable runnable) {
        PoolProvider.postOrderedIOTask("network_log_thread_executor", runnable);
    }

    /**
     * Each of these provider factories returns a new provider object; no provider is shared
     * between calls.
     */
    public static Provider<SessionFeatureJsonFiller[]> createSessionJsonFillersProvider() {
        return new SessionJsonFillersProvider();
    }

    public static Provider<ConfigurationHandler[]> createSDKConfigurationHandlersProvider() {
        return new SDKConfigurationHandlersProvider();
    }

    public static Provider<ConfigurationHandler[]> createAPMConfigurationHandlersProvider() {
        return new APMConfigurationHandlersProvider();
    }

    public static Provider<SessionModelFiller[]> createSessionModelFillersProvider() {
        return new SessionModelFillersProvider();
    }

    /**
     * Returns the class object, the same object getServiceLocatorLock() hands out as a monitor.
     */
    public static Class getServiceLocatorClass() {
        return ServiceLocator.class;
    }

    @NonNull
    public static ParameterizedFactory<W3CExternalNetworkTraceIdInfo, String> getExternalNetworkTraceFactory() {
        if (externalNetworkTraceFactory == null) {
            synchronized (ServiceLocator.class) {
                if (externalNetworkTraceFactory == null) {
                    // Combines the shared configuration provider with a format provider built from
                    // a seconds-based timestamp source and a random unsigned-int source.
                    externalNetworkTraceFactory = new W3CExternalNetworkTraceIdFactory(
                            getApmConfigurationProvider(),
                            new W3CFormatProvider(
                                    new TimestampProviderSeconds(),
                                    new RandomUIntProvider()
                            )
                    );
                }
            }
        }

        return externalNetworkTraceFactory;
    }

    @Nullable
    public static WebViewTraceConfigurationProvider getWebViewTraceConfigurationProvider() {
        if (webviewTraceConfiguration != null) {
            return webviewTraceConfiguration;
        }
        synchronized (ServiceLocator.class) {
            if (webviewTraceConfiguration != null) {
                return webviewTraceConfiguration;
            }
            webviewTraceConfiguration = createWebviewTraceConfiguration();

            return webviewTraceConfiguration;
        }
    }

    /**
     * Only the configuration provider and the preference factory are null-checked; the
     * LimitConstraintApplier is passed as it is returned.
     */
    private static WebViewTraceConfigurationProvider createWebviewTraceConfiguration() {
        APMConfigurationProvider configProvider = getApmConfigurationProvider();
        APMPreferencePropertyFactory configurationStore = getAPMPreferencePropertyFactory();
        LimitConstraintApplier limitConstraintApplier = getLimitConstraintApplier();
        if (configurationStore == null || configProvider == null) {
            return null;
        }

        return new WebViewTraceConfigurationProviderImpl(
                configProvider,
                limitConstraintApplier,
                configurationStore
        );
    }

    /**
     * A new handler on each call, wrapping the cached WebView configuration, or null while that
     * configuration is missing.
     */
    public static ConfigurationHandler getWebViewTraceConfigurationHandler() {
        WebViewTraceConfigurationProvider configuration = getWebViewTraceConfigurationProvider();
        if (configuration == null) {
            return null;
        }
        return new WebViewTraceConfigurationHandler(configuration);
    }

    /**
     * When createWebviewTraceCacheHandler() returns null, a WeakReference to null is stored;
     * dereference() yields null for it, so the next call builds again.
     */
    @Nullable
    public static APMWebViewTraceCacheHandler getWebViewTraceCacheHandler() {
        Object handler = dereference(webViewTraceCacheHandlerRef);
        if (handler == null) {
            synchronized (ServiceLocator.class) {
                handler = dereference(webViewTraceCacheHandlerRef);
                if (handler == null) {
                    handler = createWebviewTraceCacheHandler();
                    webViewTraceCacheHandlerRef = new WeakReference(handler);
                }
            }
        }

        return (APMWebViewTraceCacheHandler) handler;
    }

    private static APMWebViewTraceCacheHandler createWebviewTraceCacheHandler() {
        DatabaseManager dbManager = getDatabaseManager();
        if (dbManager == null) return null;

        return new APMWebViewTraceCacheHandlerImpl(dbManager, createLogger());
    }

    @Nullable
    public static WebViewTraceHandler getWebviewTraceController() {
        Object controller = dereference(webviewTraceControllerRef);
        if (controller == null) {
            synchronized (ServiceLocator.class) {
                controller = dereference(webviewTraceControllerRef);
                if (controller == null) {
                    controller = createWebviewTraceController();
                    webviewTraceControllerRef = new WeakReference(controller);
                }
            }
        }

        return (WebViewTraceHandler) controller;
    }

    /**
     * Requires the cache handler, session metadata cache and webview configuration. If any is
     * missing, it returns null and the getter retries next time.
     */
    private static WebViewTraceHandler createWebviewTraceController() {
        // Each getter here locks ServiceLocator.class again on the current thread and may build
        // its own object. Any of them can be null, which aborts construction.
        APMWebViewTraceCacheHandler webViewTraceCacheHandler = getWebViewTraceCacheHandler();
        SessionMetaDataCacheHandler sessionMetaDataCache = getSessionMetaDataCacheHandler();
        WebViewTraceConfigurationProvider webviewTraceConfiguration = getWebViewTraceConfigurationProvider();
        if (webViewTraceCacheHandler == null || sessionMetaDataCache == null || webviewTraceConfiguration == null)
            return null;

        return new WebViewTraceHandlerImpl(
                webViewTraceCacheHandler,
                sessionMetaDataCache,
                webviewTraceConfiguration,
                createLogger()
        );
    }

    @Nullable
    public static WebViewTraceManager getWebViewTraceManager() {
        if (webviewTraceManager == null) {
            synchronized (ServiceLocator.class) {
                if (webviewTraceManager == null) {
                    webviewTraceManager = createWebviewTraceManager();
                }
            }
        }

        return webviewTraceManager;
    }

    @Nullable
    private static WebViewTraceManager createWebviewTraceManager() {
        WebViewTraceConfigurationProvider configuration = getWebViewTraceConfigurationProvider();
        APMConfigurationProvider configurationProvider = getApmConfigurationProvider();
        if (configuration == null || configurationProvider == null) {
            return null;
        }

        // The controller is passed as a method reference, so the manager fetches it through
        // getWebviewTraceController() each time. Because the controller is only weakly cached,
        // that call can return the live instance or build a new one.
        Provider<WebViewTraceHandler> controllerProvider = ServiceLocator::getWebviewTraceController;
        // Also a method reference, so each time the manager asks for a logger it gets a new one.
        Provider<Logger> loggerProvider = ServiceLocator::createLogger;
        return new WebViewTraceManagerImpl(
                configuration,
                configurationProvider,
                controllerProvider,
                loggerProvider,
                getWebViewExecutor());
    }

    @NonNull
    public static Executor getWebViewExecutor() {
        OrderedExecutorService executor = PoolProvider.getInstance().getOrderedExecutor();
        return new KeyedExecutorService("WebViewExecutor", executor);
    }

    /**
     * Null-tolerant read used by the weakly cached getters: a missing reference and a cleared
     * referent both give null.
     */
    private static Object dereference(WeakReference reference) {
        return reference != null ? reference.get() : null;
    }

    @Nullable
    public static Provider<DisplayMetrics> createDisplayMetricsProvider() {
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        return () -> DeviceStateProvider.getDisplayMetrics(context);
    }

    @Nullable
    public static WebViewSizeEventResolver getWebViewSizeEventResolver() {
        Object util = dereference(webViewSizeEventResolverRef);
        if (util == null) {
            synchronized (ServiceLocator.class) {
                util = dereference(webViewSizeEventResolverRef);
                if (util == null) {
                    util = createWebViewSizeEventResolver();
                    webViewSizeEventResolverRef = new WeakReference(util);
                }
            }
        }

        return (WebViewSizeEventResolver) util;
    }

    /**
     * Null when the display metrics provider or the configuration is missing, so
     * getWebViewSizeEventResolver() retries on later calls.
     */
    private static WebViewSizeEventResolver createWebViewSizeEventResolver() {
        Provider<DisplayMetrics> displayMetricsProvider = createDisplayMetricsProvider();
        WebViewTraceConfigurationProvider webviewTraceConfiguration = getWebViewTraceConfigurationProvider();

        if (displayMetricsProvider == null || webviewTraceConfiguration == null) {
            return null;
        }

        return new WebViewSizeEventResolver(
                displayMetricsProvider,
                webviewTraceConfiguration);
    }

    /**
     * Null while the WebView configuration is unavailable; otherwise a new flow on each call.
     */
    public static WebViewEventFlow createWebViewTimeThresholdFlow() {
        WebViewTraceConfigurationProvider configuration = getWebViewTraceConfigurationProvider();
        if (configuration == null) return null;

        return new WebViewTimeThresholdFlow(configuration);
    }

    public static WebViewEventFlow createWebViewNewTraceFlow() {
        return new WebViewNewTraceFlow();
    }

    public static WebViewEventFlow createWebViewVitalCapturingFlow() {
        return new WebViewVitalCapturingFlow();
    }

    /**
     * Each time the provider is invoked it builds a fresh chain in the order time threshold, new
     * trace, vital capturing. The vital-capturing flow is also passed on its own as the end of the
     * sequence. If the threshold flow cannot be built, the provider yields null.
     */
    public static Provider<WebViewTraceModelWrapper> createWebViewTraceModelWrapperProvider() {
        return () -> {
            WebViewEventFlow durationFlow = createWebViewTimeThresholdFlow();
            if (durationFlow == null) return null;

            WebViewEventFlow sequenceFlowEnd = createWebViewVitalCapturingFlow();
            ArrayList<WebViewEventFlow> chainOfOperations = new ArrayList<>();
            chainOfOperations.add(durationFlow);
            chainOfOperations.add(createWebViewNewTraceFlow());
            chainOfOperations.add(sequenceFlowEnd);

            WebViewCompositeFlow composite = new WebViewCompositeFlow(chainOfOperations);
            return new WebViewTraceModelWrapper(composite, sequenceFlowEnd);
        };
    }

    @Nullable
    public static WebViewTraceRepository createWebViewTraceRepository() {
        WebViewTraceConfigurationProvider configuration = getWebViewTraceConfigurationProvider();
        WebViewTraceHandler controller = getWebviewTraceController();
        if (configuration == null || controller == null) {
            return null;
        }
        return new WebViewTraceRepositoryImpl(
                configuration,
                controller,
                createWebViewTraceModelWrapperProvider(),
                createWebviewModelMapper(),
                new HashMap());
    }

    /**
     * Obtained through WebViewVitalsToJsonStringMapper.create() on each call.
     */
    public static Mapper getWebViewVitalsToJsonStringMapper() {
        return WebViewVitalsToJsonStringMapper.create();
    }

    /**
     * A new cache-model mapper on each call, built on the vitals-to-JSON mapper above.
     */
    public static Mapper createWebviewModelMapper() {
        return new WebViewTraceModelToCacheModelMapper(getWebViewVitalsToJsonStringMapper());
    }

    public static InstabugWebViewVitalJSInterface createWebViewVitalJSInterface() {
        // A new JavaScript interface object for each listener.
        return new InstabugWebViewVitalJSInterface();
    }

    @NonNull
    private static ParameterizedFactory createWebViewTraceVitalListenerFactory(WebViewTraceRepository webViewTraceRepository) {
        return new WebViewTraceVitalListenerFactory(
                webViewTraceRepository,
                getWebViewExecutor()
        );
    }

    /**
     * Returns null below Android O, or when the repository or WebViewSizeEventResolver cannot be
     * built. Each call creates a new listener and repository for the given id.
     */
    @Nullable
    public static WebViewTraceEventListener createWebViewTraceEventListener(Long webViewId) {

        // WebView tracing is only available from Android O onwards
        if (DeviceStateProvider.getOSVersion() < Build.VERSION_CODES.O) {
            return null;
        }

        // A new repository for this listener; the size resolver, by contrast, is shared through
        // its weak cache.
        WebViewTraceRepository webViewTraceRepository = createWebViewTraceRepository();
        WebViewSizeEventResolver sizeEventResolver = getWebViewSizeEventResolver();

        if (webViewTraceRepository == null || sizeEventResolver == null) {
            return null;
        }

        // The listener gets the keyed WebView executor and PoolProvider's main-thread executor,
        // along with a new URL sanitizer, JS interface and vital listener factory.
        return new WebViewTraceEventListenerImpl(
                webViewId,
                webViewTraceRepository,
                sizeEventResolver,
                createWebViewVitalJSInterface(),
                createWebViewTraceVitalListenerFactory(webViewTraceRepository),
                getWebViewExecutor(),
                PoolProvider.getInstance().getMainThreadExecutor(),
                createWebViewTraceUrlSanitizer()
        );
    }

    @NonNull
    private static WebViewTraceUrlSanitizer createWebViewTraceUrlSanitizer() {
        // A new sanitizer for each listener.
        return new WebViewTraceUrlSanitizerImpl();
    }

    public static ParameterizedFactory<WebViewTraceEventListener, Long> getWebViewTraceEventListenerFactory() {
        // The factory is untyped at the lambda, so the id is cast to Long. Each invocation builds
        // a new listener and may yield null under the same conditions as
        // createWebViewTraceEventListener().
        return id -> createWebViewTraceEventListener((Long) id);
    }

    public static SpanIDProvider getSpanIdProvider() {
        // Returns the AppLaunchIDProvider singleton; the fragment spans cache handler also takes
        // its ids from here.
        return AppLaunchIDProvider.INSTANCE;
    }

    /**
     * A new wrapper on each call. Callers that pass the same key string reach PoolProvider's
     * shared ordered executor under that key.
     */
    public static Executor createOrderedExecutor(String key) {
        OrderedExecutorService executor = PoolProvider.getInstance().getOrderedExecutor();
        return new KeyedExecutorService(key, executor);
    }

    /**
     * Built once, on its own "app_state_dispatcher_executor" key.
     */
    public static AppStateEventDispatcher getAppStateEventDispatcher() {
        if (appStateDispatcher == null) {
            synchronized (ServiceLocator.class) {
                if (appStateDispatcher == null) {
                    appStateDispatcher = new AppStateEventDispatcher(
                            createOrderedExecutor("app_state_dispatcher_executor")
                    );
                }
            }
        }

        return appStateDispatcher;
    }

    /**
     * Built once with no dependencies and never cleared.
     */
    public static APMSessionLazyDataProvider getAPMSessionLazyDataProvider() {
        if (sessionLazyDataProvider == null) {
            synchronized (ServiceLocator.class) {
                if (sessionLazyDataProvider == null) {
                    sessionLazyDataProvider = new APMSessionLazyDataProvider();
                }
            }
        }

        return sessionLazyDataProvider;
    }

    /**
     * Weakly cached. The local variable holds the notifier strongly until it is returned; after
     * that, if no one else holds it, a later call may build a new instance.
     */
    public static APMV3SessionSyncNotifier getV3SessionSyncNotifier() {
        APMV3SessionSyncNotifier handler =  (APMV3SessionSyncNotifier) dereference(v3SessionSyncNotifierRef);
        if (handler == null) {
            synchronized (ServiceLocator.class) {
                handler = (APMV3SessionSyncNotifier) dereference(v3SessionSyncNotifierRef);
                if (handler == null) {
                    handler = new APMV3SessionSyncNotifierImpl();
                    v3SessionSyncNotifierRef = new WeakReference(handler);
                }
            }
        }

        return handler;
    }

    /**
     * A new provider on each call.
     */
    public static Provider<APMSessionReadinessManager[]> createSessionReadinessManagersProvider() {
        return new APMSessionReadinessManagersProvider();
    }

    public static IBGNetworkInterceptionConfigurationProvider getNetworkInterceptionConfigurationProvider(){
        // Delegates to the core network interception locator and caches nothing here.
        return NetworkInterceptionServiceLocator.getConfigurationProvider();
    }

    /**
     * Each call wraps the shared ordered executor under the same key, "FragmentEventDispatcher",
     * so fragment helpers built at different times use one key.
     */
    public static Executor getFragmentEventExecutor() {
        return createOrderedExecutor("FragmentEventDispatcher");
    }

    /**
     * A new instance on every call; InternalAPM keeps the one its cross-platform entry points use.
     */
    public static ApmImplementation getApmImplementation() {
        return new ApmImplementation();
    }
}
