package com.instabug.apm.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.ApmLogger;
import com.instabug.apm.ApmSessionDataController;
import com.instabug.apm.appStateDispacher.AppStateDispatcher;
import com.instabug.apm.cache.handler.applaunch.AppLaunchCache;
import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheImpl;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCache;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCacheHandler;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCacheHandlerImpl;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCacheImpl;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceRepository;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceRepositoryImpl;
import com.instabug.apm.cache.handler.experiment.ExperimentCache;
import com.instabug.apm.cache.handler.experiment.ExperimentCacheHandler;
import com.instabug.apm.cache.handler.experiment.mapping.ExperimentCacheMapper;
import com.instabug.apm.cache.handler.fragments.FragmentSpansCache;
import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandler;
import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandlerImpl;
import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheImpl;
import com.instabug.apm.cache.handler.networklog.NetworkLogCache;
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheHandler;
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheHandlerImpl;
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheImpl;
import com.instabug.apm.cache.handler.networklog.NetworkLogRepository;
import com.instabug.apm.cache.handler.networklog.NetworkLogRepositoryImpl;
import com.instabug.apm.cache.handler.session.SessionCache;
import com.instabug.apm.cache.handler.session.SessionCacheImpl;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.handler.uitrace.UiTraceCache;
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler;
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandlerImpl;
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheImpl;
import com.instabug.apm.common.concurrent.KeyedExecutorService;
import com.instabug.apm.configuration.ApmConfigurationFactory;
import com.instabug.apm.configuration.ApmConfigurationFactoryImpl;
import com.instabug.apm.configuration.ApmConfigurationHandler;
import com.instabug.apm.configuration.ApmConfigurationHandlerImpl;
import com.instabug.apm.configuration.ApmConfigurationProvider;
import com.instabug.apm.configuration.ApmConfigurationProviderImpl;
import com.instabug.apm.configuration.ConfigurationParser;
import com.instabug.apm.configuration.DefaultPreferencesPropertyFactory;
import com.instabug.apm.configuration.PersistingPreferencesPropertyFactory;
import com.instabug.apm.configuration.PreferencesPropertyFactory;
import com.instabug.apm.configuration.SettingsConfiguration;
import com.instabug.apm.fragment.FragmentController;
import com.instabug.apm.fragment.FragmentControllerImpl;
import com.instabug.apm.fragment.FragmentsManager;
import com.instabug.apm.fragment.FragmentsManagerImpl;
import com.instabug.apm.handler.applaunch.AppLaunchHandler;
import com.instabug.apm.handler.applaunch.AppLaunchHandlerImpl;
import com.instabug.apm.handler.attributes.AttributesHandler;
import com.instabug.apm.handler.attributes.AttributesHandlerImpl;
import com.instabug.apm.handler.executiontraces.ExecutionTraceHandler;
import com.instabug.apm.handler.executiontraces.ExecutionTraceHandlerImpl;
import com.instabug.apm.handler.experiment.ExperimentHandler;
import com.instabug.apm.handler.experiment.ExperimentHandlerImpl;
import com.instabug.apm.handler.fragment.FragmentSpansHandler;
import com.instabug.apm.handler.fragment.FragmentSpansHandlerImpl;
import com.instabug.apm.handler.networklog.NetworkLogHandler;
import com.instabug.apm.handler.networklog.NetworkLogHandlerImpl;
import com.instabug.apm.handler.session.SessionDataHandler;
import com.instabug.apm.handler.session.SessionDataHandlerImpl;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.handler.session.SessionHandlerImpl;
import com.instabug.apm.handler.uitrace.customuitraces.CustomUiTraceHandler;
import com.instabug.apm.handler.uitrace.customuitraces.CustomUiTraceHandlerImpl;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingController;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingControllerImpl;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerApi29;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerLegacy;
import com.instabug.apm.lifecycle.ApmLifecycleObserver;
import com.instabug.apm.lifecycle.AppLifecycleHandler;
import com.instabug.apm.lifecycle.LifecycleCallbacksHandler;
import com.instabug.apm.lifecycle.LifecycleCallbacksHandlerImpl;
import com.instabug.apm.lifecycle.LifecycleListener;
import com.instabug.apm.lifecycle.LifecycleListenerImpl;
import com.instabug.apm.logger.internal.InternalLogger;
import com.instabug.apm.networkinterception.NetworkInterceptionHandler;
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfiguration;
import com.instabug.apm.networkinterception.configuration.SanitizationConfiguration;
import com.instabug.apm.networkinterception.external_network_trace.ExternalNetworkTraceAttributesFactory;
import com.instabug.apm.networkinterception.external_network_trace.ExternalNetworkTraceFactory;
import com.instabug.apm.networkinterception.external_network_trace.ExternalNetworkTraceHelper;
import com.instabug.apm.networkinterception.external_network_trace.ExternalNetworkTraceIdFactory;
import com.instabug.apm.networkinterception.map.NetworkInterceptionMapper;
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepository;
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepositoryImpl;
import com.instabug.apm.networkinterception.sanitization.NetworkInterceptionSanitizer;
import com.instabug.apm.networkinterception.sanitization.SanitizerFactory;
import com.instabug.apm.networkinterception.sanitization.SanitizerRegistry;
import com.instabug.apm.networking.handler.NetworkHandler;
import com.instabug.apm.networking.handler.NetworkHandlerImpl;
import com.instabug.apm.networking.mapping.applaunch.AppLaunchMapper;
import com.instabug.apm.networking.mapping.applaunch.AppLaunchMapperImpl;
import com.instabug.apm.networking.mapping.executiontraces.ExecutionTraceMapper;
import com.instabug.apm.networking.mapping.experiment.ExperimentMapper;
import com.instabug.apm.networking.mapping.experiment.ExperimentMapperImpl;
import com.instabug.apm.networking.mapping.fragment_span.FragmentSpanMapper;
import com.instabug.apm.networking.mapping.fragment_span.FragmentSpanMapperImpl;
import com.instabug.apm.networking.mapping.networklog.NetworkLogMapper;
import com.instabug.apm.networking.mapping.networklog.NetworkLogMapperImpl;
import com.instabug.apm.networking.mapping.sessions.SessionBasedDataMapper;
import com.instabug.apm.networking.mapping.sessions.SessionBasedDataMapperImpl;
import com.instabug.apm.networking.mapping.sessions.SessionMapper;
import com.instabug.apm.networking.mapping.uiloading.UiLoadingMapper;
import com.instabug.apm.networking.mapping.uiloading.UiLoadingMapperImpl;
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapper;
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapperImpl;
import com.instabug.apm.preferences.ApmPreferences;
import com.instabug.apm.sanitization.Sanitizer;
import com.instabug.apm.sync.SyncManager;
import com.instabug.apm.sync.SyncManagerImpl;
import com.instabug.apm.uitrace.UiTraceSessionMapper;
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks;
import com.instabug.apm.uitrace.uihangs.UiHangsCountCompressor;
import com.instabug.apm.util.ContextUtils;
import com.instabug.apm.util.debug.ApmDebugLogger;
import com.instabug.apm.util.debug.ApmDebugLoggerImpl;
import com.instabug.apm.util.device.ApmDeviceStateProvider;
import com.instabug.apm.util.device.ApmDeviceStateProviderImpl;
import com.instabug.apm.util.logging.LoggingPenalty;
import com.instabug.apm.util.powermanagement.PowerManagement;
import com.instabug.apm.util.powermanagement.PowerManagementReceiver;
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessHandler;
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessHandlerImpl;
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessManager;
import com.instabug.apm.webview.vital.WebViewVitalHandler;
import com.instabug.apm.webview.webview_trace.WebViewTraceMapper;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigParser;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProviderImpl;
import com.instabug.apm.webview.webview_trace.flow.CompositeWebViewFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewDurationFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewSequenceFlowEnd;
import com.instabug.apm.webview.webview_trace.flow.WebViewSequenceFlowStep;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceCacheHandler;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceController;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceControllerImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceDatabase;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListenerImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceFactory;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceModelsHandler;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepository;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepositoryImpl;
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager;
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManagerImpl;
import com.instabug.apm.webview.webview_trace.model.WebViewTraceMapperProvider;
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModelMapper;
import com.instabug.apm.webview.webview_trace.util.WebViewUtil;
import com.instabug.apm.webview.webview_trace.util.WebViewUtilProvider;
import com.instabug.apm.webview.webview_trace.util.WebViewUtilProviderImpl;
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
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.library.util.threading.PriorityThreadFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Static registry for the APM module's collaborators. It uses three lifetimes. Fields held
 * directly live until reset() or process death. Fields behind a WeakReference are rebuilt whenever
 * the previous object has been collected. Factories named create* return a new object on each
 * call. The static synchronized methods and the synchronized (ServiceLocator.class) blocks share
 * the same monitor, so a getter can call another getter on the same thread without deadlocking.
 */
public abstract class ServiceLocator {

    private static ApmConfigurationProviderImpl configurationProvider;
    private static ApmConfigurationHandler configuration;

    private static Map executors;
    private static ExecutionTraceHandler executionTraceHandler;
    private static ExecutionTraceCache executionTraceCache;
    private static ExecutionTraceCacheHandler executionTraceCacheHandler;
    private static AppLaunchHandler appLaunchHandler;
    private static AppLaunchCache appLaunchCache;
    private static SessionHandler sessionHandler;
    private static LifecycleCallbacksHandler lifecycleCallbacks;
    private static NetworkInterceptionConfiguration networkInterceptionConfiguration;
    private static WeakReference sessionCacheRef;
    private static WeakReference networkHandlerRef;
    private static SyncManager syncService;

    private static WeakReference sessionsMapperRef;
    private static Context appContext;
    private static WeakReference databaseManagerRef;

    private static WeakReference uiTraceMapperRef;

    private static UiTraceCache uiTraceCache;
    private static UiTraceCacheHandler uiTraceCacheHandler;
    private static SessionDataHandler sessionDataHandler;
    private static CustomUiTraceHandlerImpl customUiTraceHandler;
    private static AttributesHandler attributesHandler;
    private static AppLifecycleHandler appLifecycleHandler;
    private static ApmLifecycleObserver lifecycleObserver;
    private static ExperimentHandler experimentHandler;
    private static NetworkInterceptionRepository networkRepository;
    private static volatile FragmentSpansCacheHandler fragmentsCache;
    private static volatile FragmentSpansCache fragmentCache;
    private static volatile FragmentSpansHandler fragmentHandler;
    private static volatile FragmentController fragmentController;
    private static volatile FragmentsManager fragmentsManager;
    private static volatile FeatureSessionDataController sessionDataController;
    private static PowerManagement powerManagement;
    private static PowerManagementReceiver powerManagementReceiver;
    private static volatile ParameterizedFactory externalNetworkTraceFactory;

    private static volatile WebViewTraceConfigurationProvider webviewTraceConfiguration;
    private static volatile WeakReference webviewTraceHandlerRef;
    private static volatile WeakReference webviewTraceControllerRef;
    private static volatile WebViewTraceManager webviewTraceManager;


    private static volatile WeakReference webviewUtilRef;
    private static volatile AppStateDispatcher appStateDispatcher;
    private static volatile SessionDataReadinessManager sessionDataReadiness;
    private static volatile WeakReference sessionDataReadinessCallbackRef;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Falls back to the SDK's application context when none was set. It returns null only when
     * neither is available, and that null is not cached. A context set later with setAppContext
     * takes precedence.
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

    public static ApmLogger createApmLogger(){return new ApmLogger(createLogger());}

    public static InternalLogger createLogger(){
        return new InternalLogger(getConfigurationProvider());
    }

    public static synchronized SharedPreferences getSharedPreferences() {
        return ApmPreferences.getPreferences();
    }

    /**
     * Built once and then cached. The feature and default providers passed here are fresh objects,
     * but the handler keeps whatever it was given for its whole lifetime.
     */
    public static synchronized ApmConfigurationHandler getConfiguration() {
        if (configuration == null) {
            configuration = new ApmConfigurationHandlerImpl(getConfigurationProvider(),
                    getNetworkInterceptionConfiguration(),
                    createFeatureProvider(),
                    createDefaultProvider(),
                    createApmLogger()
            );
        }
        return configuration;
    }

    public static ApmConfigurationProvider getConfigurationProvider() {
        return createCoreConfiguration();
    }

    public static SettingsConfiguration getSettingsConfiguration() {
        return createCoreConfiguration();
    }

    /**
     * One instance backs both getConfigurationProvider() and getSettingsConfiguration(). Changes
     * seen through one interface are seen through the other.
     */
    private static synchronized ApmConfigurationProviderImpl createCoreConfiguration() {
        if (configurationProvider == null) {
            configurationProvider = new ApmConfigurationProviderImpl(getLimitConstraintApplier(), getNetworkInterceptionConfigurationProvider());
        }
        return configurationProvider;
    }

    public static LimitConstraintApplier getLimitConstraintApplier() {
        return CoreServiceLocator.getLimitConstraintApplier();
    }

    /**
     * Returns null when there is no context or DatabaseManager.getInstance() throws. In the
     * exception case the error is logged and nothing is cached, so the next call tries again. The
     * manager is held weakly, so it is looked up again after being collected.
     */
    public static synchronized DatabaseManager getDatabaseManager() {

        if (databaseManagerRef == null || databaseManagerRef.get() == null) {
            if (getAppContext() != null) {
                try {
                    databaseManagerRef = new WeakReference(DatabaseManager.getInstance());
                } catch (Exception e) {
                    createLogger().logError("Error while getting database manager: " + e.getMessage());
                    return null;
                }
            } else {
                return null;
            }
        }

        return (DatabaseManager) databaseManagerRef.get();
    }

    public static NetworkManager createNetworkManager() {
        return new NetworkManager();
    }

    public static synchronized ExecutionTraceHandler getExecutionTraceHandler() {
        if (executionTraceHandler == null)
            executionTraceHandler = new ExecutionTraceHandlerImpl();
        return executionTraceHandler;
    }

    /**
     * One executor per name. Each has a single worker thread, so tasks posted under the same name
     * run one at a time in submission order. The queue is unbounded, so submissions never block or
     * get rejected. Repeated calls with the same name return the same executor until reset() drops
     * the map. Executors from the old map are not shut down here.
     */
    public synchronized static Executor createExecutor(String name) {
        if (executors == null) {
            executors = new ConcurrentHashMap<>();
        }

        Executor executor = (Executor) executors.get(name);
        if (executor == null) {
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


    public static synchronized ExecutionTraceCache getExecutionTraceCache() {
        if (executionTraceCache == null)
            executionTraceCache = new ExecutionTraceCacheImpl();
        return executionTraceCache;

    }

    public static synchronized ExecutionTraceCacheHandler getExecutionTraceCacheHandler() {
        if (executionTraceCacheHandler == null)
            executionTraceCacheHandler = new ExecutionTraceCacheHandlerImpl(getDatabaseManager(), createLogger());

        return executionTraceCacheHandler;
    }

    /**
     * Clears only the fields listed below. Configuration, session handler, lifecycle objects,
     * fragment and webview objects and all weakly held objects survive a reset. A getter called
     * afterwards builds a fresh instance only for the cleared fields.
     */
    public synchronized static void reset() {
        executors = null;
        syncService = null;
        executionTraceHandler = null;
        executionTraceCache = null;
        appLaunchHandler = null;
        appLaunchCache = null;
        uiTraceCache = null;
        customUiTraceHandler = null;
        uiTraceCacheHandler = null;
        experimentHandler = null;
    }

    public static synchronized Mapper getExecutionTraceMapper() {
        return ExecutionTraceMapper.getMapper();
    }


    public static synchronized SyncManager getSyncService() {
        if (syncService == null) {
            syncService = new SyncManagerImpl();
        }

        return syncService;
    }

    public static synchronized AppLaunchHandler getAppLaunchHandler() {
        if (appLaunchHandler == null) {
            appLaunchHandler = new AppLaunchHandlerImpl();
        }

        return appLaunchHandler;
    }

    public static synchronized AppLaunchCache getAppLaunchCache() {

        if (appLaunchCache == null) {
            appLaunchCache = new AppLaunchCacheImpl();
        }
        return appLaunchCache;
    }

    public static AppLaunchMapper createAppLaunchMapper() {
        return new AppLaunchMapperImpl();
    }

    public static ApmConfigurationFactory createConfigurationFactory() {
        return new ApmConfigurationFactoryImpl();
    }

    public static NetworkLogHandler createNetworkLogHandler() {
        return new NetworkLogHandlerImpl();
    }

    public static NetworkLogCache createNetworkLogCache() {
        return new NetworkLogCacheImpl(new NetworkLogCacheProvider());
    }

    public static NetworkLogCacheHandler createNetworkLogCacheHandler() {
        return new NetworkLogCacheHandlerImpl(new NetworkLogCacheProvider());
    }

    public static NetworkLogMapper createNetworkLogMapper() {
        return new NetworkLogMapperImpl();
    }

    public static ExceptionHandler createExceptionHandler() {
        return new ExceptionHandler().withPenalty(new LoggingPenalty(createLogger()));
    }

    public static synchronized SessionHandler getSessionHandler() {
        if (sessionHandler == null) {
            ExceptionHandler exceptionHandler = createExceptionHandler();
            InternalLogger logger = createLogger();

            SessionMetaDataCacheHandler metaDataCacheHandler = new SessionMetaDataCacheHandler(exceptionHandler, logger);
            SessionHandlerImpl sessionHandler =
                    new SessionHandlerImpl(
                            getConfigurationProvider(),
                            ServiceLocator.getSettingsConfiguration(),
                            metaDataCacheHandler,
                            exceptionHandler,
                            logger);

            ServiceLocator.sessionHandler = sessionHandler;
        }
        return sessionHandler;
    }

    /**
     * The context and isApmEnabled are used only on the first call. Later calls return the cached
     * handler and ignore both arguments. The lambda resolves the context each time the handler
     * asks for it, not at construction.
     */
    public static synchronized LifecycleCallbacksHandler getAppLifecycleHandler(final Context context, boolean isApmEnabled) {
        if (lifecycleCallbacks == null)
            lifecycleCallbacks = new LifecycleCallbacksHandlerImpl(() -> ContextUtils.resolve(context), isApmEnabled, createLifecycleListener());
        return lifecycleCallbacks;
    }

    public static synchronized LifecycleListener createLifecycleListener() {
        return new LifecycleListenerImpl();
    }

    /**
     * Returns null until getAppLifecycleHandler has been called at least once.
     */
    public static synchronized LifecycleCallbacksHandler getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public static synchronized UiTraceCache getUiTraceCache() {
        if (uiTraceCache == null)
            uiTraceCache = new UiTraceCacheImpl();
        return uiTraceCache;
    }


    public static synchronized UiTraceCacheHandler getUiTraceCacheHandler() {
        if (uiTraceCacheHandler == null)
            uiTraceCacheHandler = new UiTraceCacheHandlerImpl();
        return uiTraceCacheHandler;
    }

    public static ApmDeviceStateProvider createDeviceStateProvider(){
        return new ApmDeviceStateProviderImpl();
    }

    /**
     * Returns null and caches nothing when no context is available yet, so the next call tries
     * again.
     */
    public static synchronized PowerManagement getPowerManagement(){
        if (powerManagement == null) {
            Context context = getAppContext();
            if (context == null) {
                return null;
            }
            powerManagement = new PowerManagement(context);
        }
        return powerManagement;
    }

    /**
     * Same contract as getPowerManagement(): null without a context, retried on the next call.
     */
    public static synchronized PowerManagementReceiver getPowerManagementReceiver(){
        if (powerManagementReceiver == null) {
            Context context = getAppContext();
            if (context == null) {
                return null;
            }
            powerManagementReceiver = new PowerManagementReceiver(context);

        }
        return powerManagementReceiver;
    }

    /**
     * API 29 (Android Q) and above get the dedicated handler. Older versions fall back to the
     * legacy one.
     */
    public static UiLoadingMetricHandler createUiLoadingHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new UiLoadingMetricHandlerApi29();
        } else {
            return new UiLoadingMetricHandlerLegacy();
        }
    }

    public static UiLoadingController createUiLoadingController() {
        return new UiLoadingControllerImpl(createUiLoadingHandler(), createLogger());
    }

    public static UiLoadingMapper createUiLoadingMapper(){
        return new UiLoadingMapperImpl();
    }

    /**
     * Held weakly, so two calls separated by a collection can return different SessionCacheImpl
     * instances. Callers should not rely on identity across calls.
     */
    public static synchronized SessionCache getSessionCache() {
        if (sessionCacheRef == null || sessionCacheRef.get() == null) {
            sessionCacheRef = new WeakReference(new SessionCacheImpl());
        }
        return (SessionCache) sessionCacheRef.get();
    }

    /**
     * The new mapper is kept in a local strong reference until it is returned. That keeps it from
     * being collected between creation and return.
     */
    public static synchronized SessionBasedDataMapper getSessionsMapper() {
        SessionBasedDataMapper sessionBasedDataMapper;
        if (sessionsMapperRef == null || sessionsMapperRef.get() == null) {
            DependencyProvider dependencies = createSessionProvider();
            sessionBasedDataMapper = new SessionBasedDataMapperImpl(dependencies);
            sessionsMapperRef = new WeakReference(sessionBasedDataMapper);
        } else {
            sessionBasedDataMapper = (SessionBasedDataMapper) sessionsMapperRef.get();
        }
        return sessionBasedDataMapper;
    }


    public static synchronized NetworkHandler getNetworkHandler() {
        NetworkHandler networkHandler;
        if (networkHandlerRef == null || networkHandlerRef.get() == null) {
            networkHandler = new NetworkHandlerImpl();
            networkHandlerRef = new WeakReference(networkHandler);
        } else {
            networkHandler = (NetworkHandler) networkHandlerRef.get();
        }
        return networkHandler;
    }


    public static synchronized UiTraceMapper getUiTraceMapper() {
        UiTraceMapper uiTraceMapper;
        if (uiTraceMapperRef == null || uiTraceMapperRef.get() == null) {
            uiTraceMapper = new UiTraceMapperImpl(createUiLoadingMapper(), new WebViewTraceMapper());
            uiTraceMapperRef = new WeakReference(uiTraceMapper);
        } else {
            uiTraceMapper = (UiTraceMapper) uiTraceMapperRef.get();
        }
        return uiTraceMapper;
    }

    public static SessionMapper createUiTraceMapperFactory() {
        return new UiTraceSessionMapper(getUiTraceMapper());
    }

    public static ApmDebugLogger createDebugLogger() {
        return new ApmDebugLoggerImpl();
    }

    public static String getAppToken2() {
        return SettingsManager.getInstance().getAppToken();
    }

    public static ExecutionTraceRepository createExecutionTraceCache() {
        return new ExecutionTraceRepositoryImpl(getExecutionTraceCache(), getExecutionTraceCacheHandler(), getConfigurationProvider(), PoolProvider.getSyncExecutor(), getSessionCache());
    }

    public static NetworkLogRepository createNetworkLogStore() {
        return new NetworkLogRepositoryImpl(
                createNetworkLogCache(),
                createNetworkLogCacheHandler(),
                getConfigurationProvider(),
                getSessionCache());
    }

    public static synchronized SessionDataHandler getSessionDataHandler() {
        if (sessionDataHandler == null) {
            sessionDataHandler = new SessionDataHandlerImpl();
        }

        return sessionDataHandler;
    }

    /**
     * Same instance as getUiTraceActivityCallbacks(), exposed through a different interface.
     */
    public static synchronized CustomUiTraceHandler getCustomUiTraceHandler() {
        return createCustomUiTraceHandler();
    }

    public static synchronized ActivityCallbacks getUiTraceActivityCallbacks() {
        return createCustomUiTraceHandler();
    }

    /**
     * Not synchronized itself. Both callers are static synchronized methods, which serialise
     * access to customUiTraceHandler. It returns null without caching when power management cannot
     * be built, so later calls retry once a context exists.
     */
    private static CustomUiTraceHandlerImpl createCustomUiTraceHandler() {
        if (customUiTraceHandler == null) {
            PowerManagement powerManagement = getPowerManagement();
            PowerManagementReceiver powerManagementReceiver = getPowerManagementReceiver();

            if (powerManagement == null || powerManagementReceiver == null) {
                return null;
            }

            customUiTraceHandler = new CustomUiTraceHandlerImpl(powerManagement, powerManagementReceiver, createDeviceStateProvider(), getConfigurationProvider(), createLogger(), new UiHangsCountCompressor());
        }
        return customUiTraceHandler;
    }

    public static OnSessionCrashedEventBus getOnSessionCrashedEventBus() {
        return OnSessionCrashedEventBus.getInstance();
    }

    public static synchronized Executor getSyncExecutor() {
        return PoolProvider.getSyncExecutor();
    }

    public static Executor getBackgroundExecutor2() {
        return PoolProvider.getInstance().getBackgroundExecutor();
    }

    public static synchronized Executor getSingleThreadExecutor(@NonNull String tag) {
        return PoolProvider.getSingleThreadExecutor(tag);
    }

    public static synchronized AttributesHandler getAttributesHandler() {
        if (attributesHandler == null) {
            attributesHandler = new AttributesHandlerImpl();
        }

        return attributesHandler;
    }

    public static synchronized AppLifecycleHandler createAppLifecycleHandler(Context context, boolean isApmEnabled) {
        if (appLifecycleHandler == null) {
            appLifecycleHandler = new AppLifecycleHandler(context, isApmEnabled);
        }
        return appLifecycleHandler;
    }

    public static synchronized ApmLifecycleObserver getLifecycleObserver() {
        if (lifecycleObserver == null) {
            lifecycleObserver = new ApmLifecycleObserver();
        }
        return lifecycleObserver;
    }

    public static TwoWayMapper getExperimentMapper() {
        return ExperimentCacheMapper.getMapper();
    }

    /**
     * Not cached. Each call builds a new cache handler, or returns null when the database manager
     * is unavailable.
     */
    public static ExperimentCache createExperimentCache() {
        DatabaseManager dbManager = getDatabaseManager();
        InternalLogger logger = createLogger();
        TwoWayMapper experimentMapper = getExperimentMapper();
        if (dbManager == null || logger == null || experimentMapper == null) {
            return null;
        }
        return new ExperimentCacheHandler(dbManager, logger, experimentMapper);

    }

    /**
     * Stays null while any dependency is missing. The next call retries instead of keeping a
     * half-built handler.
     */
    public static synchronized ExperimentHandler getExperimentHandler() {
        if (experimentHandler == null) {
            ExperimentCache experimentCache = createExperimentCache();
            SessionCache sessionCache = getSessionCache();
            ApmConfigurationProvider configurationProvider = getConfigurationProvider();
            InternalLogger logger = createLogger();

            if (experimentCache != null && sessionCache != null && configurationProvider != null && logger != null) {
                experimentHandler = new ExperimentHandlerImpl(experimentCache, sessionCache, configurationProvider, logger);
            }
        }
        return experimentHandler;
    }

    public static ExperimentMapper createExperimentMapper() {
        return new ExperimentMapperImpl();
    }

    public static FragmentSpanMapper createFragmentSpanMapper() {
        return new FragmentSpanMapperImpl();
    }

    /**
     * Double-checked lazy init. The field is volatile so a thread that skips the lock still sees a
     * fully built handler. When the database is unavailable, the result is null and nothing is
     * cached, so every later call takes the lock and retries.
     */
    public static FragmentSpansCacheHandler getFragmentsCache() {
        if (fragmentsCache == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentsCache == null) {
                    fragmentsCache = createFragmentsCacheHandler();
                }
            }
        }

        return fragmentsCache;
    }

    private static FragmentSpansCacheHandlerImpl createFragmentsCacheHandler() {
        DatabaseManager databaseManager = getDatabaseManager();

        if (databaseManager == null) {
            return null;
        }

        return new FragmentSpansCacheHandlerImpl(createLogger(), databaseManager, getSpanIdProvider());

    }

    public static FragmentSpansCache getFragmentCache() {
        if (fragmentCache == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentCache == null) {
                    fragmentCache = new FragmentSpansCacheImpl();
                }
            }
        }

        return fragmentCache;
    }

    public static FragmentSpansHandler getFragmentHandler() {
        if (fragmentHandler == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentHandler == null) {
                    fragmentHandler = createFragmentHandler();
                }
            }
        }

        return fragmentHandler;
    }

    /**
     * Returns null while the database-backed cache or the session cache is unavailable.
     * getFragmentHandler() then keeps retrying on later calls.
     */
    private static FragmentSpansHandler createFragmentHandler() {
        FragmentSpansCacheHandler fragmentsCache = getFragmentsCache();
        SessionCache sessionCache = getSessionCache();

        if (fragmentsCache == null || sessionCache == null) {
            return null;
        }

        return new FragmentSpansHandlerImpl(
                fragmentsCache,
                getFragmentCache(),
                sessionCache,
                getConfigurationProvider(),
                createLogger()
        );
    }


    /**
     * Never null. ApmSessionDataController is constructed unconditionally on first use.
     */
    @NonNull
    public static FeatureSessionDataController getSessionDataController() {
        if (sessionDataController == null) {
            synchronized (ServiceLocator.class) {
                if (sessionDataController == null) {
                    sessionDataController = new ApmSessionDataController(createSessionDataSource());
                }
            }
        }
        return sessionDataController;
    }

    public static FragmentController getFragmentController() {
        if (fragmentController == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentController == null) {
                    fragmentController = createFragmentController();
                }
            }
        }

        return fragmentController;
    }

    /**
     * The same FragmentEventSource instance is handed to both the manager and the controller, so
     * they observe one event stream.
     */
    private static FragmentController createFragmentController() {
        FragmentEventSource source = new FragmentEventSource();
        return new FragmentControllerImpl(
                getConfigurationProvider(),
                getFragmentsManager(source),
                source,
                getFragmentEventExecutor(),
                createLogger());
    }

    /**
     * The provider is used only when the manager is first created. Later calls return the cached
     * manager whatever provider they pass.
     */
    public static FragmentsManager getFragmentsManager(DependencyProvider provider) {
        if (fragmentsManager == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentsManager == null) {
                    fragmentsManager = new FragmentsManagerImpl(provider, getSessionHandler());
                }
            }
        }

        return fragmentsManager;
    }

    /**
     * Returns null when ApmPreferences has no preferences available.
     */
    public static PreferencesPropertyFactory createConfigurationStore() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) return null;
        return new DefaultPreferencesPropertyFactory(prefs);
    }

    /**
     * Same null rule as createConfigurationStore(), but it builds the persisting variant.
     */
    public static PreferencesPropertyFactory createSharedPreferencesConfiguration() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return null;
        }
        return new PersistingPreferencesPropertyFactory(prefs);
    }

    /**
     * Left null and retried on the next call when preferences or the configuration provider are
     * missing. Callers of getConfiguration() built before then keep the null they received.
     */
    public static synchronized NetworkInterceptionConfiguration getNetworkInterceptionConfiguration() {
        if (networkInterceptionConfiguration == null) {
            ApmConfigurationProvider apmConfiguration = getConfigurationProvider();

            PreferencesPropertyFactory configurationStore = createConfigurationStore();
            if (configurationStore != null && apmConfiguration != null) {
                networkInterceptionConfiguration = new SanitizationConfiguration(apmConfiguration, configurationStore, new SanitizationKeywordsProvider());
            }
        }

        return networkInterceptionConfiguration;
    }

    public static NetworkInterceptionHandler createNetworkInterceptionHandler() {
        return new NetworkInterceptionHandler();
    }

    public static Mapper createNetworkInterceptionMapper() {
        return new NetworkInterceptionMapper();
    }

    /**
     * Builds a new factory and sanitizer on every call. The concrete sanitizer is chosen by
     * SanitizerFactory from sdkVersion.
     */
    public static Sanitizer createSanitizer(int sdkVersion) {
        return new SanitizerFactory(
                createNetworkInterceptionSanitizer(),
                createSanitizerRegistry())
                .create(sdkVersion);
    }

    @NonNull
    private static NetworkInterceptionSanitizer createNetworkInterceptionSanitizer() {
        return new NetworkInterceptionSanitizer(getNetworkInterceptionConfiguration(), IBGDomainProvider.INSTANCE);
    }

    @NonNull
    private static SanitizerRegistry createSanitizerRegistry() {
        return new SanitizerRegistry(
                createNetworkInterceptionMapper(),
                getConfigurationProvider(),
                getNetworkRepository(),
                createLogger()
        );
    }

    public static synchronized NetworkInterceptionRepository getNetworkRepository() {
        if (networkRepository == null) {
            networkRepository = new NetworkInterceptionRepositoryImpl();
        }
        return networkRepository;
    }

    /**
     * All network log tasks share one ordered IO key, so they run in submission order.
     */
    public static void postNetworkLogTask(Runnable runnable) {
        PoolProvider.postOrderedIOTask("network_log_thread_executor", runnable);
    }

    public static DependencyProvider createSessionProvider() {
        return new SessionJsonFillersProvider();
    }

    public static DependencyProvider createFeatureProvider() {
        return new ComposeConfigurationsProvider();
    }

    public static DependencyProvider createDefaultProvider() {
        return new DefaultDependencyProvider();
    }

    public static DependencyProvider createSessionDataSource() {
        return new SessionDataMappersProvider();
    }

    public static Class getServiceLocatorClass() {
        return ServiceLocator.class;
    }

    @NonNull
    public static ParameterizedFactory getExternalNetworkTraceFactory() {
        if (externalNetworkTraceFactory == null) {
            synchronized (ServiceLocator.class) {
                if (externalNetworkTraceFactory == null) {
                    externalNetworkTraceFactory = new ExternalNetworkTraceFactory(
                            getConfigurationProvider(),
                            new ExternalNetworkTraceHelper(
                                    new ExternalNetworkTraceIdFactory(),
                                    new ExternalNetworkTraceAttributesFactory()
                            )
                    );
                }
            }
        }

        return externalNetworkTraceFactory;
    }

    /**
     * Cached only once it is non-null. While preferences or the configuration provider are
     * missing, each call takes the lock and retries.
     */
    @Nullable
    public static WebViewTraceConfigurationProvider getWebviewTraceConfiguration() {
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

    private static WebViewTraceConfigurationProvider createWebviewTraceConfiguration() {
        ApmConfigurationProvider configProvider = getConfigurationProvider();
        PreferencesPropertyFactory configurationStore = createConfigurationStore();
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

    public static ConfigurationParser createWebviewTraceConfigurationProvider() {
        WebViewTraceConfigurationProvider configuration = getWebviewTraceConfiguration();
        if (configuration == null) {
            return null;
        }
        return new WebViewTraceConfigParser(configuration);
    }

    /**
     * Held weakly and rebuilt after collection. It returns null and retries on later calls while
     * the database is unavailable.
     */
    @Nullable
    public static WebViewTraceCacheHandler getWebviewTraceHandler() {
        if (dereference(webviewTraceHandlerRef) == null) {
            synchronized (ServiceLocator.class) {
                if (dereference(webviewTraceHandlerRef) == null) {
                    webviewTraceHandlerRef = createWebviewTraceHandlerRef();
                }
            }
        }

        return (WebViewTraceCacheHandler) dereference(webviewTraceHandlerRef);
    }

    private static WeakReference createWebviewTraceHandlerRef() {
        DatabaseManager dbManager = getDatabaseManager();
        if (dbManager == null) return null;

        return new WeakReference(new WebViewTraceDatabase(dbManager, createLogger()));
    }

    @Nullable
    public static WebViewTraceController getWebviewTraceController() {
        if (dereference(webviewTraceControllerRef) == null) {
            synchronized (ServiceLocator.class) {
                if (dereference(webviewTraceControllerRef) == null) {
                    webviewTraceControllerRef = createWebviewTraceControllerRef();
                }
            }
        }

        return (WebViewTraceController) dereference(webviewTraceControllerRef);
    }

    /**
     * Requires the cache handler, session cache and webview configuration. If any is missing, no
     * reference is stored and the getter retries next time.
     */
    private static WeakReference createWebviewTraceControllerRef() {
        WebViewTraceCacheHandler webviewTraceHandler = getWebviewTraceHandler();
        SessionCache sessionMetaDataCache = getSessionCache();
        WebViewTraceConfigurationProvider webviewTraceConfiguration = getWebviewTraceConfiguration();
        if (webviewTraceHandler == null || sessionMetaDataCache == null || webviewTraceConfiguration == null)
            return null;

        return new WeakReference(new WebViewTraceControllerImpl(
                webviewTraceHandler,
                sessionMetaDataCache,
                webviewTraceConfiguration,
                createLogger()
        ));
    }

    /**
     * Cached strongly once built. Until the webview configuration is available it stays null and
     * each call retries.
     */
    @Nullable
    public static WebViewTraceManager getWebviewTraceManager() {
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
        WebViewTraceConfigurationProvider configuration = getWebviewTraceConfiguration();
        ApmConfigurationProvider configurationProvider = getConfigurationProvider();
        if (configuration == null || configurationProvider == null) {
            return null;
        }

        // Method references, so the manager fetches the controller and logger at the moment it
        // needs them. A weakly held controller that was collected is rebuilt then.
        DependencyProvider controllerProvider = ServiceLocator::getWebviewTraceController;
        DependencyProvider loggerProvider = ServiceLocator::createLogger;
        return new WebViewTraceManagerImpl(
                configuration,
                configurationProvider,
                controllerProvider,
                loggerProvider,
                createWebViewExecutor());
    }

    /**
     * A new KeyedExecutorService on each call, all wrapping the shared ordered executor from
     * PoolProvider under the same key.
     */
    @NonNull
    public static Executor createWebViewExecutor() {
        Executor executor = PoolProvider.getInstance().getOrderedExecutor();
        return new KeyedExecutorService("WebViewExecutor", executor);
    }

    /**
     * Treats a missing reference and a collected referent the same way, as null.
     */
    private static Object dereference(WeakReference reference) {
        return reference != null ? reference.get() : null;
    }

    /**
     * Null without a context. The lambda captures the context and reads display metrics afresh on
     * each call.
     */
    @Nullable
    public static DependencyProvider createDisplayMetricsProvider() {
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        return () -> DeviceStateProvider.getDisplayMetrics(context);
    }

    @Nullable
    public static WebViewUtil getWebviewUtil() {
        if (dereference(webviewUtilRef) == null) {
            synchronized (ServiceLocator.class) {
                if (dereference(webviewUtilRef) == null) {
                    webviewUtilRef = createWebviewUtilRef();
                }
            }
        }

        return (WebViewUtil) dereference(webviewUtilRef);
    }

    /**
     * No reference is stored when the display metrics provider or the configuration is missing, so
     * getWebviewUtil() retries on later calls.
     */
    private static WeakReference createWebviewUtilRef() {
        DependencyProvider displayMetricsProvider = createDisplayMetricsProvider();
        WebViewTraceConfigurationProvider webviewTraceConfiguration = getWebviewTraceConfiguration();

        if (displayMetricsProvider == null || webviewTraceConfiguration == null) {
            return null;
        }

        return new WeakReference(new WebViewUtil(
                displayMetricsProvider,
                webviewTraceConfiguration));
    }

    public static WebViewFlow createWebviewFlowHandler() {
        WebViewTraceConfigurationProvider configuration = getWebviewTraceConfiguration();
        if (configuration == null) return null;

        return new WebViewDurationFlow(configuration);
    }

    public static WebViewFlow createWebviewFlowStep() {
        return new WebViewSequenceFlowStep();
    }

    public static WebViewFlow createWebviewFlowStepEnd() {
        return new WebViewSequenceFlowEnd();
    }

    /**
     * Each invocation builds a fresh chain in this order: duration, sequence step, sequence end.
     * The end flow is also passed on its own, so the handler holds the same instance that closes
     * the chain. The result is null while the webview configuration is unavailable.
     */
    public static DependencyProvider createWebviewFlowFactory() {
        return () -> {
            WebViewFlow durationFlow = createWebviewFlowHandler();
            if (durationFlow == null) return null;

            WebViewFlow sequenceFlowEnd = createWebviewFlowStepEnd();
            ArrayList<WebViewFlow> chainOfOperations = new ArrayList<>();
            chainOfOperations.add(durationFlow);
            chainOfOperations.add(createWebviewFlowStep());
            chainOfOperations.add(sequenceFlowEnd);

            CompositeWebViewFlow composite = new CompositeWebViewFlow(chainOfOperations);
            return new WebViewTraceModelsHandler(composite, sequenceFlowEnd);
        };
    }

    @Nullable
    public static WebViewTraceRepository createWebviewTraceHandler() {
        WebViewTraceConfigurationProvider configuration = getWebviewTraceConfiguration();
        WebViewTraceController controller = getWebviewTraceController();
        if (configuration == null || controller == null) {
            return null;
        }
        return new WebViewTraceRepositoryImpl(
                configuration,
                controller,
                createWebviewFlowFactory(),
                createWebviewModelMapper(),
                new HashMap());
    }

    public static Mapper getWebviewModelMapper() {
        return WebViewTraceMapperProvider.getMapper();
    }

    public static Mapper createWebviewModelMapper() {
        return new WebViewTraceModelMapper(getWebviewModelMapper());
    }

    public static WebViewVitalHandler createWebviewVitalHandler() {
        return new WebViewVitalHandler();
    }

    @NonNull
    private static ParameterizedFactory createWebviewTraceFactory(WebViewTraceRepository webViewTraceRepository) {
        return new WebViewTraceFactory(
                webViewTraceRepository,
                createWebViewExecutor()
        );
    }

    /**
     * Returns null below Android O, or when the repository or WebViewUtil cannot be built. Each
     * call creates a new listener and repository for the given id.
     */
    @Nullable
    public static WebViewTraceEventListener createWebviewTraceHandlerForId(Long webViewId) {

        // WebView tracing is only available from Android O onwards
        if (DeviceStateProvider.getOSVersion() < Build.VERSION_CODES.O) {
            return null;
        }

        WebViewTraceRepository webViewTraceRepository = createWebviewTraceHandler();
        WebViewUtil webviewUtil = getWebviewUtil();

        if (webViewTraceRepository == null || webviewUtil == null) {
            return null;
        }

        return new WebViewTraceEventListenerImpl(
                webViewId,
                webViewTraceRepository,
                webviewUtil,
                createWebviewVitalHandler(),
                createWebviewTraceFactory(webViewTraceRepository),
                createWebViewExecutor(),
                PoolProvider.getInstance().getMainThreadExecutor(),
                createWebviewUtilProvider()
        );
    }

    @NonNull
    private static WebViewUtilProvider createWebviewUtilProvider() {
        return new WebViewUtilProviderImpl();
    }

    /**
     * The id is cast to Long. Passing any other type throws ClassCastException.
     */
    public static ParameterizedFactory getWebviewTraceHandlerFactory() {
        return id -> createWebviewTraceHandlerForId((Long) id);
    }

    public static SpanIDProvider getSpanIdProvider() {
        return AppLaunchIDProvider.INSTANCE;
    }

    /**
     * Tasks posted through wrappers with the same key share the ordering of PoolProvider's ordered
     * executor. Each call returns a new wrapper.
     */
    public static Executor createOrderedExecutor(String key) {
        Executor executor = PoolProvider.getInstance().getOrderedExecutor();
        return new KeyedExecutorService(key, executor);
    }

    /**
     * Built once. Dispatched app-state events run on an ordered executor keyed
     * "app_state_dispatcher_executor".
     */
    public static AppStateDispatcher getAppStateDispatcher() {
        if (appStateDispatcher == null) {
            synchronized (ServiceLocator.class) {
                if (appStateDispatcher == null) {
                    appStateDispatcher = new AppStateDispatcher(
                            createOrderedExecutor("app_state_dispatcher_executor")
                    );
                }
            }
        }

        return appStateDispatcher;
    }

    /**
     * Created on first use and kept for the process lifetime, since reset() does not clear it.
     */
    public static SessionDataReadinessManager getSessionDataReadiness() {
        if (sessionDataReadiness == null) {
            synchronized (ServiceLocator.class) {
                if (sessionDataReadiness == null) {
                    sessionDataReadiness = new SessionDataReadinessManager();
                }
            }
        }

        return sessionDataReadiness;
    }

    /**
     * The handler is kept in a local strong reference so it cannot be collected before it is
     * returned. It is held weakly afterwards and rebuilt once collected.
     */
    public static SessionDataReadinessHandler getSessionDataReadinessHandler() {
        SessionDataReadinessHandler handler =  (SessionDataReadinessHandler) dereference(sessionDataReadinessCallbackRef);
        if (handler == null) {
            synchronized (ServiceLocator.class) {
                handler = (SessionDataReadinessHandler) dereference(sessionDataReadinessCallbackRef);
                if (handler == null) {
                    handler = new SessionDataReadinessHandlerImpl();
                    sessionDataReadinessCallbackRef = new WeakReference(handler);
                }
            }
        }

        return handler;
    }

    public static DependencyProvider createSessionDataSupplier() {
        return new V3SessionDataReadinessProvider();
    }

    public static IBGNetworkInterceptionConfigurationProvider getNetworkInterceptionConfigurationProvider(){
        return NetworkInterceptionServiceLocator.getConfigurationProvider();
    }

    /**
     * Each call returns a new wrapper keyed "FragmentEventDispatcher". Wrappers with that key
     * share one ordering.
     */
    public static Executor getFragmentEventExecutor() {
        return createOrderedExecutor("FragmentEventDispatcher");
    }
}
