/*
 * Builds and caches the object graph for compose span tracking, from the configuration provider
 * and handler up through the repository, event listener factory and manager, plus the session
 * fillers that read stored spans back out. The configuration provider and manager are created
 * lazily with double-checked locking on the shared service locator lock and then held strongly.
 * The handler is held only through a weak reference, so it can be collected and rebuilt on a later
 * call. Whenever a required dependency from ServiceLocator is missing, creation returns null, and
 * that null carries up through the repository, listener factory and manager. The cache handler,
 * mappers, repository and executor are built fresh on every call.
 */
package com.instabug.apm.compose.compose_spans

import android.content.ContentValues
import android.database.Cursor

import com.instabug.apm.common.concurrent.OrderedExecutor
import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProviderImpl
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansCacheHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansCacheHandlerImpl
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandlerImpl
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansModel
import com.instabug.apm.compose.compose_spans.model.SpansCacheModelCursorParser
import com.instabug.apm.compose.compose_spans.model.transform.ComposableNameLengthSanitizer
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpansListToJsonArrayMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpansModelToCacheMapper
import com.instabug.apm.compose.compose_spans.model.transform.SpansCacheContentValueMapper
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller
import com.instabug.library.factory.Factory
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser
import com.instabug.library.util.threading.PoolProvider

import java.lang.ref.WeakReference
import java.util.concurrent.Executor

import org.json.JSONArray

internal object ComposeSpansServiceLocator {

    /**
     * Volatile so the unlocked first read in getConfigurationProvider sees an instance published
     * by another thread.
     */
    @Volatile
    private var _configurationProvider: ComposeSpansConfigurationProvider? = null

    /**
     * Once no caller holds the handler, get() returns null and getHandler builds and re-caches a
     * new one.
     */
    @Volatile
    private var _handlerWeakReference: WeakReference<ComposeSpansHandler>? = null

    /**
     * Stays null while creation keeps failing, so each getComposeSpansManager call retries under
     * the lock.
     */
    @Volatile
    private var _composeSpansManager: ComposeSpansManager? = null

    /**
     * Runs only under the service locator lock from getConfigurationProvider. If either preference
     * property factory is unavailable it returns null and leaves the field unset, so a later call
     * tries again.
     */
    private fun createConfigurationProvider(): ComposeSpansConfigurationProviderImpl? {
        val apmPreferencePropertyFactory = ServiceLocator.getAPMPreferencePropertyFactory()
            ?: return null
        val readOnceAPMPreferencePropertyFactory = ServiceLocator.getReadOnceAPMPreferencePropertyFactory()
            ?: return null
        return ComposeSpansConfigurationProviderImpl(
            ServiceLocator.getApmConfigurationProvider(),
            ServiceLocator.getLimitConstraintApplier(),
            apmPreferencePropertyFactory,
            readOnceAPMPreferencePropertyFactory
        ).also { _configurationProvider = it }
    }

    private fun getComposeSpansCacheModelContentValuesMapper(): Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues> {
        return SpansCacheContentValueMapper()
    }

    private fun getComposeSpansCacheModelCursorParser(): Parser<Cursor, List<ComposeSpansCacheModel>> {
        return SpansCacheModelCursorParser()
    }

    /**
     * Returns null if the session metadata cache handler, the database manager (through
     * getCacheHandler) or the configuration provider is missing. The new handler is cached only
     * weakly.
     */
    private fun createComposeSpansHandler(): ComposeSpansHandlerImpl? {
        // do not let weak reference in getter nullify this resource
        // while we still using it
        val sessionMetaDataCacheHandler = ServiceLocator.getSessionMetaDataCacheHandler()
            ?: return null
        val cacheHandler = getCacheHandler() ?: return null
        val configurationProvider = getConfigurationProvider() ?: return null
        return ComposeSpansHandlerImpl(
            cacheHandler,
            sessionMetaDataCacheHandler,
            configurationProvider,
            ServiceLocator.getApmLogger()
        ).also { _handlerWeakReference = WeakReference(it) }
    }

    private fun getComposeModelToCacheModelMapper(): Mapper<ComposeSpansModel, ComposeSpansCacheModel> {
        return ComposeSpansModelToCacheMapper()
    }

    private fun getComposableLengthNameSanitizer(): Mapper<String, String> {
        // 150 is the length limit handed to the sanitizer applied to composable names.
        return ComposableNameLengthSanitizer(150, ServiceLocator.getApmLogger())
    }

    /**
     * Runs under the service locator lock, and getHandler and getConfigurationProvider take that
     * same lock again. This works because JVM monitors are reentrant.
     */
    private fun createComposeSpansManager(): ComposeSpansManagerImpl? {
        val composeSpansEventListenerFactory = getComposeSpansEventListenerFactory() ?: return null
        val configurationProvider = getConfigurationProvider() ?: return null
        val handler = getHandler() ?: return null
        return ComposeSpansManagerImpl(
            ServiceLocator.getApmConfigurationProvider(),
            getEventsDispatcherExecutor(),
            composeSpansEventListenerFactory,
            configurationProvider,
            handler
        ).also { manager ->
            _composeSpansManager = manager
        }
    }

    /**
     * The first check skips locking once the provider exists. The second check, under the lock,
     * keeps two threads from both creating one.
     */
    fun getConfigurationProvider(): ComposeSpansConfigurationProvider? {
        return _configurationProvider
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                _configurationProvider
                    ?: createConfigurationProvider()
            }
    }

    fun getEventsDispatcherExecutor(): Executor {
        // Each call returns a new OrderedExecutor named ComposeEventDispatcher over the pool's
        // shared ordered executor.
        return OrderedExecutor(
            "ComposeEventDispatcher",
            PoolProvider.getInstance().orderedExecutor
        )
    }

    fun getCacheHandler(): ComposeSpansCacheHandler? {
        // Builds a new cache handler each call, or returns null when there is no database manager.
        return ServiceLocator.getDatabaseManager()?.run {
            ComposeSpansCacheHandlerImpl(
                this,
                getComposeSpansCacheModelContentValuesMapper(),
                getComposeSpansCacheModelCursorParser(),
                ServiceLocator.getApmLogger()
            )
        }
    }

    fun getHandler(): ComposeSpansHandler? {
        // A live cached handler is returned without locking. After collection, the locked path
        // creates a fresh one.
        return _handlerWeakReference?.get()
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                _handlerWeakReference?.get()
                    ?: createComposeSpansHandler()
            }
    }

    fun getRepository(): ComposeSpansEventsRepository? {
        // Not cached: each call builds a new repository, or returns null if the handler,
        // configuration provider or session handler is missing.
        val handler = getHandler() ?: return null
        val configurationProvider = getConfigurationProvider() ?: return null
        val sessionHandler = ServiceLocator.getSessionHandler() ?: return null
        return ComposeSpansEventsRepositoryImpl(
            handler,
            sessionHandler,
            getComposeModelToCacheModelMapper(),
            getComposableLengthNameSanitizer(),
            configurationProvider
        )
    }

    fun getComposeSpansEventListenerFactory(): Factory<ComposeEventListener>? {
        // The repository is resolved once here, and every listener the factory creates shares it.
        val repository = getRepository() ?: return null
        return object : Factory<ComposeEventListener> {
            override fun create(): ComposeEventListener {
                return ComposeSpansEventListener(repository)
            }
        }
    }

    fun getComposeSpansManager(): ComposeSpansManager? {
        // Same double-checked pattern as the configuration provider.
        return _composeSpansManager ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            _composeSpansManager ?: createComposeSpansManager()
        }
    }

    fun getCacheModelToJsonMapper(): Mapper<List<ComposeSpansCacheModel>?, JSONArray?> {
        // Each call builds a new mapper.
        return ComposeSpansListToJsonArrayMapper(
            ComposeSpansProviderDependencyProvider()
        )
    }

    fun getSessionFeatureJsonFiller(): SessionFeatureJsonFiller {
        return SessionComposeSpansJsonFiller(getCacheModelToJsonMapper())
    }

    fun getComposeSpansConfigurationHandler(): ConfigurationHandler? {
        // Null when the configuration provider cannot be built.
        val configurationProvider = getConfigurationProvider() ?: return null
        return ComposeSpansConfigurationHandler(configurationProvider)
    }

    fun getComposeSpansSessionModelFiller(): SessionModelFiller? {
        // Null when no handler can be obtained.
        return getHandler()?.run {
            ComposeSpansSessionModelFiller(this)
        }
    }
}
