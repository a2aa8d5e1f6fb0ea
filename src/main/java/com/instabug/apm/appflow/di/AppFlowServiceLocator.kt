package com.instabug.apm.appflow.di

import com.instabug.apm.appStateDispacher.AppStateDispatcher
import com.instabug.apm.appflow.AppFlowSessionListener
import com.instabug.apm.appflow.AppFlowSessionMapper
import com.instabug.apm.appflow.AppFlowStateListener
import com.instabug.apm.appflow.ReadinessListener
import com.instabug.apm.appflow.SessionJsonMapper
import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.configuration.FlowConfigurationAdapter
import com.instabug.apm.appflow.configuration.FlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.handler.AppFlowSessionHandler
import com.instabug.apm.appflow.handler.DatabaseAppFlowHandler
import com.instabug.apm.appflow.handler.FlowSessionCoordinator
import com.instabug.apm.appflow.manager.AppFlowManager
import com.instabug.apm.appflow.manager.AppFlowManagerImpl
import com.instabug.apm.appflow.map.FlowAttributeRowMapper
import com.instabug.apm.appflow.map.SpanCursorParser
import com.instabug.apm.appflow.map.SpanJsonMapper
import com.instabug.apm.appflow.map.SpanRecordMapper
import com.instabug.apm.appflow.usecases.AppFlowEventUseCase
import com.instabug.apm.appflow.usecases.AppFlowStartUseCase
import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.appflow.usecases.BackgroundDurationUseCase
import com.instabug.apm.appflow.usecases.ClearFlowsUseCase
import com.instabug.apm.appflow.usecases.EndFlowUseCase
import com.instabug.apm.appflow.usecases.FlushFlowsUseCase
import com.instabug.apm.appflow.usecases.HandleAppStateChangeUseCase
import com.instabug.apm.appflow.usecases.SessionChangeUseCase
import com.instabug.apm.appflow.usecases.StartFlowsUseCase
import com.instabug.apm.appflow.validate.AppFlowBaseValidator
import com.instabug.apm.appflow.validate.AppFlowEnabledValidator
import com.instabug.apm.appflow.validate.AppFlowModelSanitizer
import com.instabug.apm.appflow.validate.AppFlowModelValidator
import com.instabug.apm.appflow.validate.NonBlankStringValidator
import com.instabug.apm.appflow.validate.TruncatingNameSanitizer
import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.configuration.ComposeSpansFeatureConfiguration
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.apm.networking.mapping.sessions.SessionDataMapper
import com.instabug.apm.networking.mapping.sessions.SessionMapper
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessListener
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessState
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService

object AppFlowServiceLocator {

    @Volatile
    private var configuration: AppFlowConfigurations? = null

    @Volatile
    private var flowManagerInstance: AppFlowManagerImpl? = null

    // Handlers and use cases are held weakly and rebuilt on demand
    private var executorRef: WeakReference<ExecutorService>? = null
    private var flowHandlerRef: WeakReference<AppFlowHandler>? = null
    private var flowSessionHandlerRef: WeakReference<AppFlowSessionHandler>? = null
    private var startFlowUseCaseRef: WeakReference<AppFlowUseCase>? = null
    private var endFlowUseCaseRef: WeakReference<AppFlowUseCase>? = null
    private var setFlowAttributeUseCaseRef: WeakReference<AppFlowUseCase>? = null
    private var cancelFlowUseCaseRef: WeakReference<AppFlowUseCase>? = null
    private var readinessRef: WeakReference<AppFlowUseCase>? = null

    @Volatile
    private var flowUseCaseRef: WeakReference<AppFlowUseCase>? = null

    private var flowDataUseCaseRef: WeakReference<AppFlowUseCase>? = null

    private var flowSyncUseCaseRef: WeakReference<AppFlowUseCase>? = null

    private var useCaseRef: WeakReference<AppFlowUseCase>? = null

    private var readinessDataRef: WeakReference<SessionDataReadinessState>? = null

    /**
     * Returns null when no configuration store is available; every getter that depends on
     * configuration then returns null too, so app flows stay unavailable until a store exists.
     */
    private fun createConfiguration(): AppFlowConfigurations? {
        val store = ServiceLocator.createConfigurationStore() ?: return null
        val configProvider = ServiceLocator.getApmConfigurationProvider()
        val limitProvider = ServiceLocator.getLimitConstraintApplier()
        return FlowConfigurationProvider(configProvider, limitProvider, store)
    }

    private fun createFlowManager(): AppFlowManagerImpl? {
        val configuration = getConfiguration() ?: return null
        val startUseCaseProvider = StartAppFlowUseCaseProvider()
        val setFlowAttributeUseCaseProvider = SetFlowAttributeUseCaseProvider()
        val cancelUseCaseProvider = AppFlowDisabledUseCaseProvider()
        val readinessHandlerProvider = ReadinessHandlerProvider()
        val appStateListenerProvider = AppStateListenerProvider()
        val sessionObserver = createSessionCoordinator()
        val sessionObserverProvider = SessionObserverProvider()
        val appStateDispatcher = ServiceLocator.getAppStateEventDispatcher()
        val executorProvider = ExecutorProvider()
        val lazyDataProviderFactory = LazyDataProviderFactory()
        val readinessDataHelper = ServiceLocator.getAPMSessionLazyDataProvider()

        return AppFlowManagerImpl(
            startUseCaseProvider,
            setFlowAttributeUseCaseProvider,
            cancelUseCaseProvider,
            readinessHandlerProvider,
            appStateListenerProvider,
            configuration,
            sessionObserver,
            sessionObserverProvider,
            appStateDispatcher,
            lazyDataProviderFactory,
            readinessDataHelper,
            executorProvider,
        )
    }

    private fun createFlowHandler(): AppFlowHandler? {
        val databaseManager = ServiceLocator.getDatabaseManager() ?: return null
        val internalLogger = ServiceLocator.getApmLogger()
        return DatabaseAppFlowHandler(
            databaseManager,
            internalLogger,
            SpanRecordMapper(),
            FlowAttributeRowMapper(),
            SpanCursorParser(),
        )
    }

    /**
     * Needs configuration, a flow handler and a session cache; if any of them is missing this
     * returns null and no coordinator is built.
     */
    private fun createFlowSessionHandler(): AppFlowSessionHandler? {
        val configuration = getConfiguration() ?: return null
        val appFlowHandler = getFlowHandler() ?: return null
        val metaDataHandler = ServiceLocator.getSessionCache() ?: return null
        val mainSessionHandler = ServiceLocator.getSessionHandler()
        val logger = ServiceLocator.getApmLogger()
        val spanIDProvider = ServiceLocator.getAppLaunchIdProvider()
        return FlowSessionCoordinator(
            appFlowHandler,
            metaDataHandler,
            mainSessionHandler,
            configuration,
            logger,
            spanIDProvider,
        )
    }

    /**
     * Wraps the shared ordered pool so app flow tasks submitted under the one key run in order
     * relative to each other.
     */
    private fun createExecutorService(): ExecutorService {
        val executor = PoolProvider.getInstance().orderedExecutor
        return KeyedExecutorService("app_flow_executor", executor)
    }

    private fun createValidator(name: String): Validator? {
        val configuration = getConfiguration() ?: return null
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return AppFlowBaseValidator(
            name,
            configurationProvider,
            configuration,
            logger
        )
    }

    private fun createLoggingValidator(): Validator {
        val logger = ServiceLocator.getApmLogger()
        return NonBlankStringValidator(logger)
    }

    private fun createSanitizer(): Sanitizer {
        val logger = ServiceLocator.getApmLogger()
        return TruncatingNameSanitizer(logger)
    }

    /**
     * Name checks for attributes: a non-blank check wrapped in the model validator.
     */
    private fun createNameValidator(): Validator {
        val nonBlankLoggingValidator = createLoggingValidator()
        val logger = ServiceLocator.getApmLogger()
        return AppFlowModelValidator(
            nonBlankLoggingValidator,
            logger,
        )
    }

    private fun createSanitizerChain(): Sanitizer {
        val sanitizer = createSanitizer()
        return AppFlowModelSanitizer(sanitizer)
    }

    /**
     * Uses the enabled-check validator, tagged "setFlowAttribute", instead of the base validator
     * that start and end flows use.
     */
    private fun createAttributeValidator(): Validator? {
        val configuration = getConfiguration() ?: return null
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return AppFlowEnabledValidator(
            "setFlowAttribute",
            configurationProvider,
            configuration,
            logger,
        )
    }

    /**
     * A new provider is created on every access; nothing is cached here.
     */
    private val schedulerProvider: DependencyProvider
        get() = SchedulerProviderImpl()

    /**
     * Validator creation fails when configuration is unavailable, so this returns null in that
     * case as well as when there is no session handler.
     */
    private fun createStartFlowUseCase(): AppFlowUseCase? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        val validator = createValidator("startFlow") ?: return null
        val logger = ServiceLocator.getApmLogger()
        val nonBlankValidator = createLoggingValidator()
        val sanitizer = createSanitizer()
        return AppFlowStartUseCase(
            flowSessionHandler,
            logger,
            validator,
            nonBlankValidator,
            sanitizer,
            schedulerProvider,
            createCachedUseCase(flowSessionHandler)
        )
    }

    private fun createEndFlowUseCase(): AppFlowUseCase? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        val validator = createValidator("endFlow") ?: return null
        val logger = ServiceLocator.getApmLogger()
        val nonBlankValidator = createLoggingValidator()
        val sanitizer = createSanitizer()
        return EndFlowUseCase(
            flowSessionHandler,
            logger,
            validator,
            nonBlankValidator,
            sanitizer,
            createCachedUseCase(flowSessionHandler)
        )
    }

    /**
     * Configuration is checked here even though createAttributeValidator already required it,
     * because the event use case also takes the configuration directly.
     */
    private fun createSetFlowAttributeUseCase(): AppFlowUseCase? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        val validator = createAttributeValidator() ?: return null
        val configuration = getConfiguration() ?: return null
        val logger = ServiceLocator.getApmLogger()
        return AppFlowEventUseCase(
            flowSessionHandler,
            logger,
            validator,
            createNameValidator(),
            createSanitizerChain(),
            configuration,
            createCachedUseCase(flowSessionHandler)
        )
    }

    private fun createCancelFlowUseCase(): AppFlowUseCase? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        return ClearFlowsUseCase(flowSessionHandler)
    }

    /**
     * Reads readinessDataProvider, which itself needs the flow session handler; if that provider
     * is null it is passed on as null rather than failing here.
     */
    private fun createFlowUseCase(): AppFlowUseCase? {
        val handler = getFlowSessionHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        return SessionChangeUseCase(
            handler,
            configuration,
            readinessDataProvider,
            ServiceLocator.getSessionDataReadinessHandler()
        )
    }

    /**
     * Providers are passed in rather than instances, so the listener resolves executor and use
     * case when it runs instead of holding objects that may since have been collected.
     */
    private fun createSessionCoordinator(): SessionObserver {
        val executor = ExecutorProvider()
        val sessionHandler = NewSessionUseCaseProvider()
        return AppFlowSessionListener(executor, sessionHandler)
    }

    private fun createUseCase(flowSessionHandler: AppFlowSessionHandler): AppFlowUseCase =
        BackgroundDurationUseCase(schedulerProvider, flowSessionHandler)

    private fun createCachedUseCase(flowSessionHandler: AppFlowSessionHandler): AppFlowUseCase? {
        // The cached background-duration use case is shared by start, end and set-attribute use
        // cases; whichever caller builds it first fixes the flowSessionHandler it holds, and later
        // callers reuse that instance even when they pass a different handler.
        return useCaseRef?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            useCaseRef?.get()
                ?: createUseCase(flowSessionHandler).also { useCaseRef = WeakReference(it) }
        }
    }

    /**
     * Unlike the handlers and use cases, the manager is held strongly and never rebuilt once
     * created. A null from createFlowManager is not cached, so the next call tries again.
     */
    private fun getOrCreateFlowManager(): AppFlowManagerImpl? =
        flowManagerInstance ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            flowManagerInstance ?: createFlowManager()?.also { flowManagerInstance = it }
        }

    /**
     * Double-checked locking: the unlocked read relies on the field being volatile, and the second
     * read inside the lock keeps two threads from both building a configuration. A null result is
     * not stored, so creation is retried on each call.
     */
    fun getConfiguration(): AppFlowConfigurations? {
        return configuration ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            configuration ?: createConfiguration()?.also { configuration = it }
        }
    }

    /**
     * The handler is weakly held, so it may be collected once no caller keeps it; the next call
     * then builds a fresh one. Callers must not assume two calls return the same instance.
     */
    fun getFlowHandler(): AppFlowHandler? {
        return flowHandlerRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                flowHandlerRef?.get()
                    ?: createFlowHandler()?.also { flowHandlerRef = WeakReference(it) }
            }
    }

    fun getFlowSessionHandler(): AppFlowSessionHandler? {
        return flowSessionHandlerRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                flowSessionHandlerRef?.get()
                    ?: createFlowSessionHandler()?.also { flowSessionHandlerRef = WeakReference(it) }
            }
    }

    fun getConfigurationAdapter(): ComposeSpansFeatureConfiguration? {
        return getConfiguration()?.let { FlowConfigurationAdapter(it) }
    }

    fun getExecutorService(): ExecutorService {
        return executorRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                executorRef?.get()
                    ?: createExecutorService().also { executorRef = WeakReference(it) }
            }
    }

    fun getStartFlowUseCase(): AppFlowUseCase? {
        return startFlowUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                startFlowUseCaseRef?.get()
                    ?: createStartFlowUseCase()?.also { startFlowUseCaseRef = WeakReference(it) }
            }
    }

    fun getEndFlowUseCase(): AppFlowUseCase? {
        return endFlowUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                endFlowUseCaseRef?.get()
                    ?: createEndFlowUseCase()?.also { endFlowUseCaseRef = WeakReference(it) }
            }
    }

    fun getSetFlowAttributeUseCase(): AppFlowUseCase? {
        return setFlowAttributeUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                setFlowAttributeUseCaseRef?.get()
                    ?: createSetFlowAttributeUseCase()?.also {
                        setFlowAttributeUseCaseRef = WeakReference(it)
                    }
            }
    }

    fun getCancelFlowUseCase(): AppFlowUseCase? {
        return cancelFlowUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                cancelFlowUseCaseRef?.get()
                    ?: createCancelFlowUseCase()?.also {
                        cancelFlowUseCaseRef = WeakReference(it)
                    }
            }
    }

    fun getFlowUseCase(): AppFlowUseCase? {
        return flowUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                flowUseCaseRef?.get()
                    ?: createFlowUseCase()?.also { flowUseCaseRef = WeakReference(it) }
            }
    }

    /**
     * Both views return the same manager instance, so readiness callbacks and flow calls share
     * state.
     */
    val flowManager: AppFlowManager?
        get() = getOrCreateFlowManager()

    val readinessManager: SessionDataReadinessListener?
        get() = getOrCreateFlowManager()

    private fun createFlowDataUseCase(): AppFlowUseCase? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        return StartFlowsUseCase(flowSessionHandler, configuration)
    }

    val flowDataUseCase: AppFlowUseCase?
        get() = flowDataUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                flowDataUseCaseRef?.get() ?: createFlowDataUseCase()?.also {
                    flowDataUseCaseRef = WeakReference(it)
                }
            }

    private fun createExecutionTraceMapper() = SpanJsonMapper()

    private fun createFlowSyncUseCase(): AppFlowUseCase? {
        val handler = getFlowSessionHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        return HandleAppStateChangeUseCase(handler, configuration)
    }

    val flowSyncUseCase: AppFlowUseCase?
        get() = flowSyncUseCaseRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                flowSyncUseCaseRef?.get()
                    ?: createFlowSyncUseCase()?.also { flowSyncUseCaseRef = WeakReference(it) }
            }

    /**
     * A new listener is built on every access; only the executor it gets is cached, weakly.
     */
    val appStateDispatcher: AppStateDispatcher
        get() {
            return AppFlowStateListener(
                BackgroundUseCaseProvider(),
                ForegroundUseCaseProvider(),
                getExecutorService(),
            )
        }

    /**
     * Built fresh on each access and null unless both configuration and a flow session handler are
     * available.
     */
    val sessionDataMapper: SessionDataMapper?
        get() = getConfiguration()?.let { config ->
            getFlowSessionHandler()?.let {
                AppFlowSessionMapper(it, config)
            }
        }

    private fun createReadinessDataProvider(): SessionDataReadinessState? {
        val flowSessionHandler = getFlowSessionHandler() ?: return null
        return ReadinessListener(getExecutorService(), flowSessionHandler)
    }

    val readinessDataProvider: SessionDataReadinessState?
        get() = readinessDataRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                readinessDataRef?.get() ?: createReadinessDataProvider()?.also {
                    readinessDataRef = WeakReference(it)
                }
            }

    /**
     * Built fresh on each access; it combines the app flow span mapper with the shared
     * execution-traces mapper.
     */
    val sessionMapper: SessionMapper
        get() = SessionJsonMapper(createExecutionTraceMapper(), ServiceLocator.getExecutionTracesMapper())

    private fun createReadinessUseCase(): AppFlowUseCase? {
        val handler = getFlowSessionHandler() ?: return null
        return FlushFlowsUseCase(handler)
    }

    val readinessUseCase: AppFlowUseCase?
        get() = readinessRef?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                readinessRef?.get()
                    ?: createReadinessUseCase()?.also { readinessRef = WeakReference(it) }
            }

}
