/*
 * Builds and caches the app-flow feature's objects on top of the shared ServiceLocator. The
 * configuration provider and the flow manager live in strong volatile fields. The executor, cache
 * handler, flow session handler, readiness handler and use cases are held through WeakReference
 * and rebuilt on a later call once collected. Every cached getter reads once without the lock,
 * then re-reads and creates under ServiceLocator.getServiceLocatorLock(). Creation runs
 * configuration, then cache handler, then flow session handler, then the use cases, and a missing
 * preference store, database manager or session metadata cache handler turns into a null that
 * reaches the public getters.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appStateDispacher.AppStateEventListener
import com.instabug.apm.appflow.AppFlowAppStateEventListener
import com.instabug.apm.appflow.AppFlowSessionModelFiller
import com.instabug.apm.appflow.AppFlowSessionObserver
import com.instabug.apm.appflow.AppFlowSessionReadinessHandler
import com.instabug.apm.appflow.SessionAppFlowAndExecutionTraceJsonFiller
import com.instabug.apm.appflow.configuration.AppFlowConfigurationHandler
import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.configuration.AppFlowConfigurationProviderImpl
import com.instabug.apm.appflow.handler.AppFlowCacheHandler
import com.instabug.apm.appflow.handler.AppFlowCacheHandlerImpl
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.handler.AppFlowHandlerImpl
import com.instabug.apm.appflow.manager.AppFlowManager
import com.instabug.apm.appflow.manager.AppFlowManagerImpl
import com.instabug.apm.appflow.map.AppFlowAttributeContentValuesMapper
import com.instabug.apm.appflow.map.AppFlowContentValuesMapper
import com.instabug.apm.appflow.map.AppFlowCursorParser
import com.instabug.apm.appflow.map.AppFlowJsonMapper
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.appflow.usecases.AppFLowAppLaunchUseCase
import com.instabug.apm.appflow.usecases.AppFlowBackgroundUseCase
import com.instabug.apm.appflow.usecases.AppFlowForegroundUseCase
import com.instabug.apm.appflow.usecases.AppFlowNewSessionUseCase
import com.instabug.apm.appflow.usecases.DisabledUseCase
import com.instabug.apm.appflow.usecases.EndAppFlowUseCase
import com.instabug.apm.appflow.usecases.RefreshBackgroundFlowUseCase
import com.instabug.apm.appflow.usecases.SetFlowAttributeUseCase
import com.instabug.apm.appflow.usecases.StartAppFlowUseCase
import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.appflow.validate.AppFlowAttributeConfigurationValidator
import com.instabug.apm.appflow.validate.AppFlowAttributeSanitizer
import com.instabug.apm.appflow.validate.AppFlowAttributeValidator
import com.instabug.apm.appflow.validate.AppFlowNameSanitizer
import com.instabug.apm.appflow.validate.AppFlowNameValidator
import com.instabug.apm.appflow.validate.ConfigurationsValidator
import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessManager
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.map.Mapper
import com.instabug.library.model.common.Session
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import org.json.JSONArray

/**
 * Being a Kotlin object, it has one instance, so every cached field here is shared by all callers
 * and threads.
 */
internal object AppFlowServiceLocator {

    /**
     * Null until createConfiguration succeeds; a failed attempt stores nothing, so the next
     * getConfigurationProvider call tries again. No code here ever clears it.
     */
    @Volatile
    private var configuration: AppFlowConfigurationProvider? = null

    /**
     * One strong instance backs both flowManager and getSessionReadinessManager, so the two return
     * the same object.
     */
    @Volatile
    private var flowManagerInstance: AppFlowManagerImpl? = null

    // Handlers and use cases are held weakly and rebuilt on demand
    private var executorRef: WeakReference<ExecutorService>? = null
    private var cacheHandlerRef: WeakReference<AppFlowCacheHandler>? = null
    private var flowSessionHandlerRef: WeakReference<AppFlowHandler>? = null
    /**
     * Start and end share this input type, a time-bound flow name that may be null; the name
     * validator and sanitizer each use case receives handle that value.
     */
    private var startFlowUseCaseRef: WeakReference<UseCase<TimeCaptureBoundModel<String?>, Unit>>? = null
    private var endFlowUseCaseRef: WeakReference<UseCase<TimeCaptureBoundModel<String?>, Unit>>? = null
    private var setFlowAttributeUseCaseRef: WeakReference<UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>>? = null
    private var disableUseCaseRef: WeakReference<UseCase<Unit, Unit>>? = null
    private var appLaunchUseCaseRef: WeakReference<UseCase<Unit, Unit>>? = null

    @Volatile
    private var newSessionUseCaseRef: WeakReference<UseCase<Pair<Session, Session?>, Unit>>? = null

    private var backgroundUseCaseRef: WeakReference<UseCase<Unit, Unit>>? = null

    private var foregroundUseCaseRef: WeakReference<UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>>? = null

    /**
     * Typed to take a Long and return a nullable Boolean; getRefreshBackgroundFlowUseCase fills
     * it.
     */
    private var refreshBackgroundFlowUseCaseRef: WeakReference<UseCase<Long, Boolean?>>? = null

    /**
     * The new-session use case also reads this cache when it is created, so both share one
     * readiness handler while it stays reachable.
     */
    private var readinessHandlerRef: WeakReference<APMSessionReadinessHandler>? = null

    /**
     * The only null exit is a missing preference property factory; the configuration provider and
     * limit constraint applier are passed on as returned.
     */
    private fun createConfiguration(): AppFlowConfigurationProvider? {
        val store = ServiceLocator.getAPMPreferencePropertyFactory() ?: return null
        val configProvider = ServiceLocator.getApmConfigurationProvider()
        val limitProvider = ServiceLocator.getLimitConstraintApplier()
        return AppFlowConfigurationProviderImpl(configProvider, limitProvider, store)
    }

    /**
     * The only null exit is a missing configuration provider. The manager receives provider
     * objects for its use cases, listener and readiness handler rather than built instances, plus
     * a session observer created right away.
     */
    private fun createFlowManager(): AppFlowManagerImpl? {
        val configuration = getConfigurationProvider() ?: return null
        val startUseCaseProvider = StartFlowUseCaseProvider()
        val endUseCaseProvider = EndFlowUseCaseProvider()
        val setFlowAttributeUseCaseProvider = SetFlowAttributeUseCaseProvider()
        val disableUseCaseProvider = DisableUseCaseProvider()
        val appLaunchUseCaseProvider = AppFlowAppLaunchUseCaseProvider()
        val readinessHandlerProvider = AppFlowApmSessionReadinessHandlerProvider()
        val appStateListenerProvider = AppFlowAppStateEventListenerProvider()
        // Built here each time a manager is created, unlike the use cases, which come through
        // providers.
        val sessionObserver = createSessionObserver()
        val appStateDispatcher = ServiceLocator.getAppStateEventDispatcher()
        val executorProvider = AppFlowExecutorProvider()
        val apmSessionLazyDataProvider = ServiceLocator.getAPMSessionLazyDataProvider()

        return AppFlowManagerImpl(
            startUseCaseProvider,
            endUseCaseProvider,
            setFlowAttributeUseCaseProvider,
            disableUseCaseProvider,
            appLaunchUseCaseProvider,
            configuration,
            sessionObserver,
            appStateListenerProvider,
            appStateDispatcher,
            readinessHandlerProvider,
            apmSessionLazyDataProvider,
            executorProvider,
        )
    }

    /**
     * Null when the database manager is unavailable; the three mappers are new objects on every
     * call.
     */
    private fun createCacheHandler(): AppFlowCacheHandler? {
        val databaseManager = ServiceLocator.getDatabaseManager() ?: return null
        val internalLogger = ServiceLocator.getApmLogger()
        return AppFlowCacheHandlerImpl(
            databaseManager,
            internalLogger,
            AppFlowContentValuesMapper(),
            AppFlowAttributeContentValuesMapper(),
            AppFlowCursorParser(),
        )
    }

    /**
     * Returns null at the first missing piece, in order: configuration, cache handler, session
     * metadata cache handler. It runs inside the lock held by getFlowSessionHandler and calls
     * getters that lock again; JVM monitors are reentrant, so the same thread does not block on
     * them.
     */
    private fun createFlowSessionHandler(): AppFlowHandler? {
        val configuration = getConfigurationProvider() ?: return null
        val cacheHandler = getCacheHandler() ?: return null
        val metaDataHandler = ServiceLocator.getSessionMetaDataCacheHandler() ?: return null
        val mainSessionHandler = ServiceLocator.getSessionHandler()
        val logger = ServiceLocator.getApmLogger()
        val spanIDProvider = ServiceLocator.getSpanIdProvider()
        return AppFlowHandlerImpl(
            cacheHandler,
            metaDataHandler,
            mainSessionHandler,
            configuration,
            logger,
            spanIDProvider,
        )
    }

    /**
     * Never null, which keeps getAppFlowExecutor non-null; the ordered pool executor is wrapped
     * under the name "app_flow_executor".
     */
    private fun createExecutorService(): ExecutorService {
        val executor = PoolProvider.getInstance().orderedExecutor
        return KeyedExecutorService("app_flow_executor", executor)
    }

    /**
     * The name tags the validator with its caller, "startFlow" or "endFlow". A null here, from a
     * missing configuration, makes that use case null as well.
     */
    private fun createValidator(name: String): Validator<Unit>? {
        val configuration = getConfigurationProvider() ?: return null
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return ConfigurationsValidator(
            name,
            configurationProvider,
            configuration,
            logger
        )
    }

    /**
     * A new validator on each call, so each use case that needs one gets its own.
     */
    private fun createNameValidator(): Validator<String?> {
        val logger = ServiceLocator.getApmLogger()
        return AppFlowNameValidator(logger)
    }

    /**
     * Also new per call; createAttributeSanitizer wraps one of these.
     */
    private fun createNameSanitizer(): Sanitizer<String?> {
        val logger = ServiceLocator.getApmLogger()
        return AppFlowNameSanitizer(logger)
    }

    /**
     * Checks for attributes: the flow name check wrapped in the attribute validator.
     */
    private fun createAttributeValidator(): Validator<AppFlowAttribute> {
        val nonBlankLoggingValidator = createNameValidator()
        val logger = ServiceLocator.getApmLogger()
        return AppFlowAttributeValidator(
            nonBlankLoggingValidator,
            logger,
        )
    }

    /**
     * Attribute sanitizing reuses the flow-name sanitizer inside AppFlowAttributeSanitizer.
     */
    private fun createAttributeSanitizer(): Sanitizer<AppFlowAttribute> {
        val sanitizer = createNameSanitizer()
        return AppFlowAttributeSanitizer(sanitizer)
    }

    /**
     * Uses the attributes validator, tagged "setFlowAttribute", instead of the base validator
     * that start and end flows use.
     */
    private fun createAttributeConfigurationValidator(): Validator<Unit>? {
        val configuration = getConfigurationProvider() ?: return null
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return AppFlowAttributeConfigurationValidator(
            "setFlowAttribute",
            configurationProvider,
            configuration,
            logger,
        )
    }

    /**
     * A property getter, so every read makes a new AppStateProvider; the start use case and the
     * refresh use case each get a separate one.
     */
    private val appStateProvider: Provider<AppStateEvent?>
        get() = AppStateProvider()

    /**
     * Needs the flow session handler first, then the "startFlow" validator. The same handler goes
     * to getRefreshBackgroundFlowUseCase, which may return an instance built earlier with another
     * handler.
     */
    private fun createStartFlowUseCase(): UseCase<TimeCaptureBoundModel<String?>, Unit>? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        val validator = createValidator("startFlow") ?: return null
        val logger = ServiceLocator.getApmLogger()
        val nonBlankValidator = createNameValidator()
        val sanitizer = createNameSanitizer()
        return StartAppFlowUseCase(
            flowSessionHandler,
            logger,
            validator,
            nonBlankValidator,
            sanitizer,
            appStateProvider,
            getRefreshBackgroundFlowUseCase(flowSessionHandler)
        )
    }

    /**
     * Same wiring as start with the "endFlow" tag, but no app state provider is passed.
     */
    private fun createEndFlowUseCase(): UseCase<TimeCaptureBoundModel<String?>, Unit>? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        val validator = createValidator("endFlow") ?: return null
        val logger = ServiceLocator.getApmLogger()
        val nonBlankValidator = createNameValidator()
        val sanitizer = createNameSanitizer()
        return EndAppFlowUseCase(
            flowSessionHandler,
            logger,
            validator,
            nonBlankValidator,
            sanitizer,
            getRefreshBackgroundFlowUseCase(flowSessionHandler)
        )
    }

    /**
     * Configuration is checked here even though createAttributeConfigurationValidator already required it,
     * because the event use case also takes the configuration directly.
     */
    private fun createSetFlowAttributeUseCase(): UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        val validator = createAttributeConfigurationValidator() ?: return null
        val configuration = getConfigurationProvider() ?: return null
        val logger = ServiceLocator.getApmLogger()
        return SetFlowAttributeUseCase(
            flowSessionHandler,
            logger,
            validator,
            createAttributeValidator(),
            createAttributeSanitizer(),
            configuration,
            getRefreshBackgroundFlowUseCase(flowSessionHandler)
        )
    }

    /**
     * Depends only on the flow session handler; null when that handler cannot be built.
     */
    private fun createDisableUseCase(): UseCase<Unit, Unit>? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        return DisabledUseCase(flowSessionHandler)
    }

    /**
     * Reads getAppFlowApmSessionReadinessHandler, which itself needs the flow session handler; if
     * that handler is null it is passed on as null rather than failing here.
     */
    private fun createNewSessionUseCase(): UseCase<Pair<Session, Session?>, Unit>? {
        val handler = getFlowSessionHandler() ?: return null
        val configuration = getConfigurationProvider() ?: return null
        return AppFlowNewSessionUseCase(
            handler,
            configuration,
            getAppFlowApmSessionReadinessHandler(),
            ServiceLocator.getV3SessionSyncNotifier()
        )
    }

    /**
     * Never null; the observer gets provider objects for the executor and the new-session use case
     * instead of the instances.
     */
    private fun createSessionObserver(): APMSessionObserver {
        val executorProvider = AppFlowExecutorProvider()
        val newSessionUseCaseProvider = AppFlowNewSessionUseCaseProvider()
        return AppFlowSessionObserver(executorProvider, newSessionUseCaseProvider)
    }

    /**
     * No null exit, because the caller has already resolved the handler.
     */
    private fun createRefreshBackgroundFlowUseCase(flowSessionHandler: AppFlowHandler): UseCase<Long, Boolean?> =
        RefreshBackgroundFlowUseCase(appStateProvider, flowSessionHandler)

    private fun getRefreshBackgroundFlowUseCase(flowSessionHandler: AppFlowHandler): UseCase<Long, Boolean?> {
        // The cached refresh-background use case is shared by start, end and set-attribute use
        // cases; whichever caller builds it first fixes the flowSessionHandler it holds, and later
        // callers reuse that instance even when they pass a different handler.
        return refreshBackgroundFlowUseCaseRef?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            refreshBackgroundFlowUseCaseRef?.get()
                ?: createRefreshBackgroundFlowUseCase(flowSessionHandler).also { refreshBackgroundFlowUseCaseRef = WeakReference(it) }
        }
    }

    /**
     * When createFlowManager returns null nothing is stored, so each later read takes the lock and
     * tries again.
     */
    private fun getOrCreateFlowManager(): AppFlowManagerImpl? =
        flowManagerInstance ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            flowManagerInstance ?: createFlowManager()?.also { flowManagerInstance = it }
        }

    fun getConfigurationProvider(): AppFlowConfigurationProvider? {
        return configuration ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            configuration ?: createConfiguration()?.also { configuration = it }
        }
    }

    /**
     * Reached only from createFlowSessionHandler, so the cache handler stays reachable while a
     * live flow session handler was given it.
     */
    private fun getCacheHandler(): AppFlowCacheHandler? {
        return cacheHandlerRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                cacheHandlerRef?.get()
                    ?: createCacheHandler()?.also { cacheHandlerRef = WeakReference(it) }
            }
    }

    /**
     * Every use case, the readiness handler and the session model filler get the handler cached
     * here. If it is collected, objects built afterwards get a new handler, while use cases still
     * cached were given the old one.
     */
    private fun getFlowSessionHandler(): AppFlowHandler? {
        return flowSessionHandlerRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                flowSessionHandlerRef?.get()
                    ?: createFlowSessionHandler()?.also { flowSessionHandlerRef = WeakReference(it) }
            }
    }

    /**
     * Built fresh on each access; null while no configuration provider is available.
     */
    fun getConfigurationHandler(): ConfigurationHandler? {
        return getConfigurationProvider()?.let { AppFlowConfigurationHandler(it) }
    }

    /**
     * Non-null. The same executor goes to the readiness handler and to each app state listener
     * while it stays reachable.
     */
    fun getAppFlowExecutor(): ExecutorService {
        return executorRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                executorRef?.get()
                    ?: createExecutorService().also { executorRef = WeakReference(it) }
            }
    }

    /**
     * Returns null when the flow session handler or the "startFlow" validator cannot be built, so
     * callers must handle null.
     */
    fun getStartFlowUseCase(): UseCase<TimeCaptureBoundModel<String?>, Unit>? {
        return startFlowUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                startFlowUseCaseRef?.get()
                    ?: createStartFlowUseCase()?.also { startFlowUseCaseRef = WeakReference(it) }
            }
    }

    /**
     * Mirrors getStartFlowUseCase with the end-flow cache and creator.
     */
    fun getEndFlowUseCase(): UseCase<TimeCaptureBoundModel<String?>, Unit>? {
        return endFlowUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                endFlowUseCaseRef?.get()
                    ?: createEndFlowUseCase()?.also { endFlowUseCaseRef = WeakReference(it) }
            }
    }

    /**
     * Despite the name, returns the SetFlowAttributeUseCase cache; null when handler, attribute
     * configuration validator or configuration is missing.
     */
    fun getAddAttributeUseCase(): UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>? {
        return setFlowAttributeUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                setFlowAttributeUseCaseRef?.get()
                    ?: createSetFlowAttributeUseCase()?.also {
                        setFlowAttributeUseCaseRef = WeakReference(it)
                    }
            }
    }

    /**
     * Null only when the flow session handler cannot be built.
     */
    fun getDisableUseCase(): UseCase<Unit, Unit>? {
        return disableUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                disableUseCaseRef?.get()
                    ?: createDisableUseCase()?.also {
                        disableUseCaseRef = WeakReference(it)
                    }
            }
    }

    fun getNewSessionUseCase(): UseCase<Pair<Session, Session?>, Unit>? {
        return newSessionUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                newSessionUseCaseRef?.get()
                    ?: createNewSessionUseCase()?.also { newSessionUseCaseRef = WeakReference(it) }
            }
    }

    /**
     * Each read goes through getOrCreateFlowManager, so it can stay null while configuration is
     * unavailable.
     */
    val flowManager: AppFlowManager?
        get() = getOrCreateFlowManager()

    /**
     * The manager is returned through its APMSessionReadinessManager type; it is the same instance
     * flowManager gives.
     */
    fun getSessionReadinessManager(): APMSessionReadinessManager? = getOrCreateFlowManager()

    /**
     * Null when either the flow session handler or the configuration is missing, checked in that
     * order.
     */
    private fun createBackgroundUseCase(): UseCase<Unit, Unit>? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        val configuration = getConfigurationProvider() ?: return null
        return AppFlowBackgroundUseCase(flowSessionHandler, configuration)
    }

    /**
     * The background cache follows the same double-checked pattern as the other use case getters.
     */
    fun getAppFlowBackgroundUseCase(): UseCase<Unit, Unit>? =
        backgroundUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                backgroundUseCaseRef?.get() ?: createBackgroundUseCase()?.also {
                    backgroundUseCaseRef = WeakReference(it)
                }
            }

    /**
     * A new mapper per call, used only by getSessionFeatureJsonFiller.
     */
    private fun createAppFlowJsonMapper(): Mapper<List<AppFlowCacheModel>?, JSONArray?> = AppFlowJsonMapper()

    /**
     * Foreground input pairs the foreground event with a possibly null background event; null when
     * handler or configuration is missing.
     */
    private fun createForegroundUseCase(): UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>? {
        val handler = getFlowSessionHandler() ?: return null
        val configuration = getConfigurationProvider() ?: return null
        return AppFlowForegroundUseCase(handler, configuration)
    }

    /**
     * Cached like the background use case, through its own weak reference.
     */
    fun getAppFlowForegroundUseCase(): UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>? =
        foregroundUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                foregroundUseCaseRef?.get()
                    ?: createForegroundUseCase()?.also { foregroundUseCaseRef = WeakReference(it) }
            }

    /**
     * A new listener on every call. It receives providers for the foreground and background use
     * cases and the shared app flow executor, which is created here if needed.
     */
    fun getAppFlowAppStateEventListener(): AppStateEventListener {
        return AppFlowAppStateEventListener(
            AppFlowForegroundUseCaseProvider(),
            AppFlowBackgroundUseCaseProvider(),
            getAppFlowExecutor(),
        )
    }

    /**
     * Configuration is checked first, then the flow session handler. Either one missing gives
     * null, and the filler is built fresh on every call.
     */
    fun getSessionModelFiller(): SessionModelFiller? =
        getConfigurationProvider()?.let { config ->
            getFlowSessionHandler()?.let {
                AppFlowSessionModelFiller(it, config)
            }
        }

    /**
     * Shares the app flow executor with the app state listener; null when the flow session handler
     * is missing.
     */
    private fun createReadinessHandler(): APMSessionReadinessHandler? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        return AppFlowSessionReadinessHandler(getAppFlowExecutor(), flowSessionHandler)
    }

    /**
     * Used directly by createNewSessionUseCase, so a new-session use case can receive a null
     * readiness handler.
     */
    fun getAppFlowApmSessionReadinessHandler(): APMSessionReadinessHandler? =
        readinessHandlerRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                readinessHandlerRef?.get() ?: createReadinessHandler()?.also {
                    readinessHandlerRef = WeakReference(it)
                }
            }

    /**
     * Built fresh on each access; it combines the app flow json mapper with the shared
     * execution-traces mapper.
     */
    fun getSessionFeatureJsonFiller(): SessionFeatureJsonFiller =
        SessionAppFlowAndExecutionTraceJsonFiller(createAppFlowJsonMapper(), ServiceLocator.getExecutionTracesMapper())

    /**
     * Depends only on the flow session handler; null when that handler cannot be built.
     */
    private fun createAppLaunchUseCase(): UseCase<Unit, Unit>? {
        val handler = getFlowSessionHandler() ?: return null
        return AppFLowAppLaunchUseCase(handler)
    }

    /**
     * Cached through appLaunchUseCaseRef with the same locking and null handling as the other use
     * case getters.
     */
    fun getAppFLowAppLaunchUseCase(): UseCase<Unit, Unit>? =
        appLaunchUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                appLaunchUseCaseRef?.get()
                    ?: createAppLaunchUseCase()?.also { appLaunchUseCaseRef = WeakReference(it) }
            }

}
