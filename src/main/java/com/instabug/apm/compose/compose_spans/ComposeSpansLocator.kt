/*
 * Wires the compose spans feature together from ServiceLocator services and hands out its parts:
 * configuration, handlers, repository, listener factory, manager and session mappers.
 * Configuration, handler and manager are cached in volatile fields and built under the shared
 * service locator lock, with a second check inside the lock. The repository, cache handler,
 * mappers and executor are built anew on each call. Each getter that depends on a ServiceLocator
 * service returns null when that service is null. A failed build leaves its field unset, so the
 * next call tries again.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationProvider
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationStore
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansCacheHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansDatabaseHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansSessionHandler
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCursorParser
import com.instabug.apm.compose.compose_spans.model.transform.CaptureSpansMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposableNameMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposableSpansContentValuesMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposableSpansJsonMapper
import com.instabug.apm.configuration.ComposeSpansFeatureConfiguration
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionDataMapper
import com.instabug.apm.networking.mapping.sessions.SessionMapper
import com.instabug.library.factory.Factory
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

internal object ComposeSpansLocator {

    @Volatile
    private var configurations: ComposeConfigurationProvider? = null

    @Volatile
    private var spanManager: ComposeSpansController? = null

    /**
     * The handler is held weakly. Once nothing else keeps it, getHandler builds a new one on its
     * next call.
     */
    @Volatile
    private var handlerReference: WeakReference<ComposeSpansHandler>? = null

    /**
     * The cached field is set only when both the configuration store and the shared preferences
     * store are available. Otherwise this returns null and the field stays unset.
     */
    private fun createConfiguration(): ComposeSpansConfigurationStore? {
        return ServiceLocator.createConfigurationStore()?.let { configStore ->
            ServiceLocator.createSharedPreferencesConfiguration()?.let { prefsConfiguration ->
                ComposeSpansConfigurationStore(
                    configurationProvider = ServiceLocator.getApmConfigurationProvider(),
                    limitConstraintApplier = ServiceLocator.getLimitConstraintApplier(),
                    configurationStore = configStore,
                    sharedPrefsConfigurationStore = prefsConfiguration
                ).also {
                    configurations = it
                }
            }
        }
    }

    private fun createSpanTransformer(): ComposableSpansContentValuesMapper {
        return ComposableSpansContentValuesMapper()
    }

    private fun createParser(): ComposeSpansCursorParser {
        return ComposeSpansCursorParser()
    }

    private fun createHandler(): ComposeSpansHandler? {
        return ServiceLocator.getSessionCache()?.let { cache ->
            getCacheHandler()?.let { cacheHandler ->
                getConfiguration()?.let { configurations ->
                    ComposeSpansSessionHandler(
                        cache = cache,
                        handler = cacheHandler,
                        configurationProvider = configurations,
                        logger = ServiceLocator.getApmLogger()
                    ).also {
                        // Only a weak reference is kept, so this handler is reused only while the
                        // manager, a repository or a session syncer still holds it.
                        handlerReference = WeakReference(it)
                    }
                }
            }
        }
    }

    private fun createCaptureMapper(): CaptureSpansMapper {
        return CaptureSpansMapper()
    }

    private fun createNameSanitizer(): ComposableNameMapper {
        return ComposableNameMapper(
            maxNameLength = 150,
            logger = ServiceLocator.getApmLogger()
        )
    }

    /**
     * The manager needs the listener factory, configuration and handler. The factory path builds
     * its own repository, which shares the handler cached here while that handler is alive.
     */
    private fun createManager(): ComposeSpansController? {
        return getListenerFactory()?.let { factory ->
            getConfiguration()?.let { configuration ->
                getHandler()?.let { handler ->
                    ComposeSpansManager(
                        ServiceLocator.getApmConfigurationProvider(),
                        getExecutor(),
                        factory,
                        configuration,
                        handler
                    ).also {
                        spanManager = it
                    }
                }
            }
        }
    }

    /**
     * The volatile read skips the lock once the value is built. The second read inside the lock
     * stops two threads from both creating it. Because synchronized is inline, the return inside
     * it leaves this function.
     */
    fun getConfiguration(): ComposeConfigurationProvider? {
        return configurations ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            return configurations ?: createConfiguration()
        }
    }

    /**
     * Each call wraps PoolProvider's ordered executor in a new KeyedExecutorService named
     * "ComposeEventDispatcher".
     */
    fun getExecutor(): Executor {
        val singleThreadExecutor =
            PoolProvider.getInstance().orderedExecutor
        return KeyedExecutorService("ComposeEventDispatcher", singleThreadExecutor)
    }

    /**
     * This is not cached. Each call makes a new database handler with a fresh content values
     * mapper and cursor parser. It returns null when there is no database manager.
     */
    fun getCacheHandler(): ComposeSpansCacheHandler? {
        return ServiceLocator.getDatabaseManager()?.let { connection ->
            createSpanTransformer()?.let { transformer ->
                createParser()?.let { parser ->
                    ComposeSpansDatabaseHandler(
                        connection,
                        transformer,
                        parser,
                        ServiceLocator.getApmLogger()
                    )
                }
            }
        }
    }

    /**
     * This follows the same double-checked pattern as getConfiguration, but it reads through the
     * weak reference, so a collected handler is rebuilt.
     */
    fun getHandler(): ComposeSpansHandler? {
        return handlerReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            return handlerReference?.get() ?: createHandler()
        }
    }

    /**
     * Each call yields a new repository with its own pending span map. Spans opened through one
     * repository are never finished by another.
     */
    fun getRepository(): ComposeSpanSink? {
        return getHandler()?.let { handler ->
            getConfiguration()?.let { configurations ->
                ServiceLocator.getSessionHandler()?.let { sessionHandler ->
                    createCaptureMapper()?.let { captureMapper ->
                        createNameSanitizer()?.let { nameSanitizer ->
                            ComposeSpanRepository(
                                handler,
                                sessionHandler,
                                captureMapper,
                                nameSanitizer,
                                configurations
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call makes a new factory over a new repository. All listeners from one factory feed
     * that single repository and share its pending spans.
     */
    fun getListenerFactory(): Factory<ComposeEventListener>? {
        return getRepository()?.let { repository ->
            ComposeListenerFactory(repository)
        }
    }

    /**
     * Wraps the configuration for feature configuration access. It returns null when the
     * configuration cannot be built.
     */
    fun getConfigurationProvider(): ComposeSpansFeatureConfiguration? {
        return getConfiguration()?.let {
            ComposeSpansConfigurationHandler(it)
        }
    }

    fun getManager(): ComposeSpansController? {
        // This uses the same double-checked build as getConfiguration. A manager is cached only
        // after all its dependencies were available.
        return spanManager ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            return spanManager ?: createManager()
        }
    }

    fun getSpanMapper(): ComposableSpansJsonMapper {
        return ComposableSpansJsonMapper(ComposeSpansFeatureFlags())
    }

    /**
     * This never returns null, since neither JSON mapper needs a ServiceLocator service.
     */
    fun getSessionJsonMapper(): SessionMapper {
        return ComposeSessionJsonMapper(getSpanMapper())
    }

    /**
     * Returns null when no spans handler can be built. In that case no compose spans are copied
     * into session caches.
     */
    fun getSessionSyncer(): SessionDataMapper? {
        return getHandler()?.let { handler ->
            ComposeSessionCacheSyncer(handler)
        }
    }

    /**
     * Every listener this factory creates forwards to the one repository given here.
     */
    class ComposeListenerFactory(
        private val repository: ComposeSpanSink
    ) : Factory<ComposeEventListener> {
        override fun create(): ComposeEventListener {
            return ComposeSpansListener(repository)
        }
    }

}
