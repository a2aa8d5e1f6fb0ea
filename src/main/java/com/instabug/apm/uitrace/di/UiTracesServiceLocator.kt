/*
 * Builds and caches the UI trace components for APM. The repo, manager, custom trace handler,
 * composite activity callbacks and choreographer are lazy singletons, created under the shared
 * service-locator lock with a double check. The trace handler and the wrapper factory are held
 * only through weak references and are rebuilt once collected. Below Jelly Bean the manager and
 * custom handler come back null and the activity callbacks are an empty implementation. Many of
 * the components built here share one single-thread executor, so their queued work runs one task
 * at a time in submission order.
 */
package com.instabug.apm.uitrace.di

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.instabug.apm.di.ContextProvider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.uitrace.customuitraces.CustomUiTraceHandlerImpl
import com.instabug.apm.uitrace.UiTracePowerManagementCallbackFactory
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.UiTraceWrapperFactory
import com.instabug.apm.uitrace.WebViewTraceListenerFactoryUiTraceDecorator
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.CompositeApmUiTraceActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.EmptyAPMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.handler.CPAutomaticUiTracesHandlerImpl
import com.instabug.apm.uitrace.handler.NativeAutomaticUiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceHandlerImpl
import com.instabug.apm.uitrace.handler.UiTraceWrapperHandlerImpl
import com.instabug.apm.uitrace.manager.UiTracesManager
import com.instabug.apm.uitrace.manager.UiTracesManagerImpl
import com.instabug.apm.uitrace.repo.UiTracesRepo
import com.instabug.apm.uitrace.repo.UiTracesRepoImpl
import com.instabug.apm.uitrace.uihangs.APMChoreographer
import com.instabug.apm.uitrace.uihangs.APMChoreographerImpl
import com.instabug.apm.uitrace.uihangs.FrameDropsCalculatorImpl
import com.instabug.apm.uitrace.uihangs.UiHangHandler
import com.instabug.apm.uitrace.uihangs.UiHangHandlerImpl
import com.instabug.apm.uitrace.uihangs.UiHangsHandlerFactory
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

/**
 * Getters that cache lock on ServiceLocator's lock rather than on this object, so creation here
 * cannot interleave with creation inside ServiceLocator that takes the same lock.
 */
internal object UiTracesServiceLocator {

    /**
     * Volatile so the unlocked first read in a getter sees either null or a fully published
     * instance, never a half-built one.
     */
    @Volatile
    private var _uiTracesRepo: UiTracesRepo? = null

    @Volatile
    private var _compositeApmUiTraceActivityCallbacks: CompositeApmUiTraceActivityCallbacks? = null

    @Volatile
    private var _uiTracesManager: UiTracesManager? = null

    @Volatile
    private var _APMChoreographer: APMChoreographer? = null

    @Volatile
    private var _customUiTraceHandler: CustomUiTraceHandlerImpl? = null

    /**
     * Weakly held: once no component keeps the handler or factory alive, it can be collected, and
     * the next getter call builds a fresh one.
     */
    private var handlerWeakReference: WeakReference<UiTraceHandler>? = null
    private var wrapperFactoryWeakReference: WeakReference<ParameterizedFactory<UiTraceWrapper, Long>>? = null

    /**
     * One named single-thread executor shared by the manager, the repo users, the choreographer
     * and the trace handlers, so UI trace work from all of them stays ordered; created on first
     * access.
     */
    @JvmStatic
    val uiTracesExecutor: Executor by lazy {
        PoolProvider.getSingleThreadExecutor("ui-traces-ordered-executor")
    }

    /**
     * Reads the version through BuildFieldsProvider rather than Build.VERSION directly, and every
     * Jelly Bean gate in this object depends on it.
     */
    private fun isBelowJellybean() = BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun getUiTracesRepo(): UiTracesRepo {
        // Double-checked locking: the fast path skips the lock once set, and the second read
        // inside the lock stops two threads that both saw null from creating two repos.
        return _uiTracesRepo
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                _uiTracesRepo ?: createUiTracesRepo().also { _uiTracesRepo = it }
            }
    }

    @SuppressLint("NewApi")
    @JvmStatic
    fun getManager(): UiTracesManager? {
        return _uiTracesManager
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                // Below Jelly Bean nothing is stored, so every call on such a device takes the
                // lock again and returns null.
                _uiTracesManager ?: (if (isBelowJellybean()) null else createUiTracesManager())?.also { _uiTracesManager = it }
            }
    }

    /**
     * One custom UI trace handler per process; it is both the custom UI traces API and the
     * activity callbacks the manager registers for them. Null below Jelly Bean.
     */
    @SuppressLint("NewApi")
    @JvmStatic
    fun getCustomUiTraceHandler(): CustomUiTraceHandlerImpl? {
        return _customUiTraceHandler
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                // Same double-checked pattern as the manager; the handler gets a new wrapper
                // handler of its own rather than the one inside the repo.
                _customUiTraceHandler ?: (if (isBelowJellybean()) null else createCustomUiTraceHandler())?.also { _customUiTraceHandler = it }
            }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun createCustomUiTraceHandler(): CustomUiTraceHandlerImpl {
        return CustomUiTraceHandlerImpl(
            uiTracesExecutor,
            UiTraceWrapperFactoryProvider(),
            createUiTracesWrapperHandler(),
            UiTraceHandlerProvider(),
            ServiceLocator.getApmConfigurationProvider(),
            ServiceLocator.getDeviceStateProvider(),
            ServiceLocator.getApmLogger()
        )
    }

    /**
     * Below Jelly Bean a new empty callbacks object is returned on each call and nothing is
     * cached; otherwise the shared composite instance is returned.
     */
    @JvmStatic
    fun getApmUiTraceActivityCallbacks(): APMUiTraceActivityCallbacks {
        return if (isBelowJellybean()) EmptyAPMUiTraceActivityCallbacks()
        else getCompositeApmUiTraceActivityCallbacks()
    }

    /**
     * Returns null when the session metadata cache handler is unavailable; getHandler then stores
     * nothing, so a later call tries again.
     */
    private fun createUiTraceHandler(): UiTraceHandler? {
        val cacheHandler = ServiceLocator.getSessionMetaDataCacheHandler()
        return if (cacheHandler != null) {
            UiTraceHandlerImpl(
                cacheHandler = ServiceLocator.getUiTraceCacheHandler(),
                metaDataCacheHandler = cacheHandler,
                configurationProvider = ServiceLocator.getApmConfigurationProvider(),
                logger = ServiceLocator.getApmLogger()
            )
        } else null
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun createUiTraceWrapperFactory(): ParameterizedFactory<UiTraceWrapper, Long> {
        return UiTraceWrapperFactory(
            webViewTraceListenerFactory = createWebViewTraceListenerFactory(),
            powerManagementCallbackFactory = UiTracePowerManagementCallbackFactory(),
            uiHangsHandlerFactory = UiHangsHandlerFactory()
        )
    }

    private fun createWebViewTraceListenerFactory(): ParameterizedFactory<WebViewTraceEventListener?, Long>? {

        // A web view trace listener factory is only created for platform 2.
        val currentPlatform = SettingsManager.getInstance().getEarlyCurrentPlatform(ServiceLocator.getContext())
        // When this returns null, the wrapper factory receives a null web view listener factory.
        if (currentPlatform != 2) {
            return null
        }

        val webViewTraceEventListenerFactory = ServiceLocator.getWebViewTraceEventListenerFactory()

        // The config and manager providers look these up from ServiceLocator only when invoked,
        // not while the decorator is being built.
        return WebViewTraceListenerFactoryUiTraceDecorator(
            webViewTraceListenerParametrizedFactory = webViewTraceEventListenerFactory,
            webViewConfigurationProvider = WebViewTraceConfigsProvider(),
            webViewTraceManagerProvider = WebViewTraceManagerProvider()
        )
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun createUiTracesRepo(): UiTracesRepo {
        // The handler and wrapper factory are passed as providers rather than instances, so the
        // repo reaches them through the weakly cached getters and can see a rebuilt instance after
        // collection.
        return UiTracesRepoImpl(
            handlerProvider = UiTraceHandlerProvider(),
            uiTraceWrapperFactoryProvider = UiTraceWrapperFactoryProvider(),
            logger = ServiceLocator.getApmLogger(),
            uiTraceWrapperHandler = createUiTracesWrapperHandler()
        )
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun createUiTracesManager(): UiTracesManagerImpl {
        // Building the manager also forces creation of the shared composite callbacks and the
        // repo, and hands it providers for the native, cross-platform and custom handlers instead
        // of built instances.
        return UiTracesManagerImpl(
            compositeApmUiTraceActivityCallbacks = getCompositeApmUiTraceActivityCallbacks(),
            nativeAutomaticUiTraceHandlerProvider = NativeAutomaticUiTraceHandlerProvider(),
            cpAutomaticUiTraceHandlerProvider = CPAutomaticUiTraceHandlerProvider(),
            customUiTracesHandlerActivityCallbacksProvider = CustomUiTraceHandlerActivityCallbacksProvider(),
            configurationProvider = ServiceLocator.getApmConfigurationProvider(),
            executor = uiTracesExecutor,
            repo = getUiTracesRepo(),
            internalTrackingDelegate = InstabugInternalTrackingDelegate.getInstance(),
            deviceStateProvider = ServiceLocator.getDeviceStateProvider(),
            settingsManager = SettingsManager.getInstance(),
            logger = ServiceLocator.getApmLogger(),
            contextProvider = ContextProvider()
        )
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun createUiTracesWrapperHandler(): UiTraceWrapperHandlerImpl {
        // A new wrapper handler is made on every call, so the repo and the custom handler each
        // hold their own.
        return UiTraceWrapperHandlerImpl(
            batteryLevelChangeBroadcastProvider = BatteryLevelChangeBroadcastProvider(),
            powerSaveModeBroadcastProvider = PowerSaveModeBroadcastProvider(),
            webViewTraceManagerProvider = WebViewTraceManagerProvider(),
            sessionHandler = ServiceLocator.getSessionHandler()
        )
    }

    fun getHandler(): UiTraceHandler? {
        // A cleared reference reads as null and takes the locked path, the same as a first call.
        return handlerWeakReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            handlerWeakReference?.get() ?: createUiTraceHandler()?.also { handlerWeakReference = WeakReference(it) }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun getWrapperFactory(): ParameterizedFactory<UiTraceWrapper, Long>? {
        return wrapperFactoryWeakReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            // createUiTraceWrapperFactory never returns null, so this getter yields null only if
            // the new instance is collected before it is returned, which the local reference
            // prevents.
            wrapperFactoryWeakReference?.get() ?: createUiTraceWrapperFactory().also { wrapperFactoryWeakReference = WeakReference(it) }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun createAPMChoreographer(): APMChoreographerImpl {
        // The choreographer is handed a Handler on the main looper and the shared ordered
        // executor.
        return APMChoreographerImpl(
            mainThreadHandler = Handler(Looper.getMainLooper()),
            executor = uiTracesExecutor,
            logger = ServiceLocator.getApmLogger()
        )
    }

    fun getCompositeApmUiTraceActivityCallbacks(): CompositeApmUiTraceActivityCallbacks {
        return _compositeApmUiTraceActivityCallbacks ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            // Not gated on Jelly Bean, unlike getApmUiTraceActivityCallbacks, so callers reaching
            // this directly get the composite on any version.
            _compositeApmUiTraceActivityCallbacks ?: CompositeApmUiTraceActivityCallbacks().also { _compositeApmUiTraceActivityCallbacks = it }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun getApmChoreographer(): APMChoreographer {
        return _APMChoreographer
            ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                _APMChoreographer ?: run {
                    createAPMChoreographer().also { _APMChoreographer = it }
                }
            }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun getUiHangHandler(): UiHangHandler = UiHangHandlerImpl(
        configurationProvider = ServiceLocator.getApmConfigurationProvider(),
        choreographer = getApmChoreographer(),
        frameDropsCalculator = FrameDropsCalculatorImpl()
    )

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun createNativeAutomaticUiTraceHandler(): APMUiTraceActivityCallbacks {
        // Not cached: each call builds a new handler, though all of them share the one repo and
        // the ordered executor.
        return NativeAutomaticUiTraceHandler(
            executor = uiTracesExecutor,
            repo = getUiTracesRepo(),
            configurationProvider = ServiceLocator.getApmConfigurationProvider(),
            logger = ServiceLocator.getApmLogger(),
            deviceStateProvider = ServiceLocator.getDeviceStateProvider()
        )
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun createCPAutomaticUiTraceHandler(): CPAutomaticUiTracesHandlerImpl {
        // Also uncached; each instance shares the repo and executor with the native automatic
        // handler.
        return CPAutomaticUiTracesHandlerImpl(
            internalTrackingDelegate = InstabugInternalTrackingDelegate.getInstance(),
            executor = uiTracesExecutor,
            configurationProvider = ServiceLocator.getApmConfigurationProvider(),
            repo = getUiTracesRepo(),
            logger = ServiceLocator.getApmLogger(),
            deviceStateProvider = ServiceLocator.getDeviceStateProvider()
        )
    }
}
