/*
 * Turns screen-loading capture on or off and routes end and report calls to whichever capture
 * handler is running. A platform check picks either a native handler backed by a repo or a
 * cross-platform handler, and creates it only once. The new handler is then registered with the
 * composite activity callbacks, and stopping unregisters it and wipes the cache. The three
 * nullable fields are the shared state: most entry points read them on the executor, but the two
 * report and cache methods for the cross-platform path run on the caller's thread.
 */
package com.instabug.apm.screenloading.manager

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.screenloading.handler.CPScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepo
import com.instabug.apm.uitrace.activitycallbacks.CompositeApmUiTraceActivityCallbacks
import com.instabug.apm.util.reportAndLogError
import com.instabug.library.factory.Factory
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import java.util.concurrent.Executor

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class ScreenLoadingManagerImpl(
    private val configurationProvider: APMConfigurationProvider,
    private val executor: Executor,
    private val settingsManager: SettingsManager,
    private val nativeScreenLoadingHandlerFactoryProvider: Provider<ParameterizedFactory<NativeScreenLoadingHandlerImpl, NativeScreenLoadingRepo>>,

    private val cpScreenLoadingHandlerProvider: Provider<CPScreenLoadingHandlerImpl>,
    private val compositeApmUiTraceActivityCallbacks: CompositeApmUiTraceActivityCallbacks,
    private val nativeScreenLoadingRepoFactory: Factory<NativeScreenLoadingRepo>,
    private val cacheHandler: UiLoadingMetricCacheHandler,
    private val logger: Logger,
    private val contextProvider: Provider<Context?>,
    private val endScreenLoadingValidatorProvider: Provider<Validator<Unit>>,
) : ScreenLoadingManager {

    /**
     * Non-null only between a native start and a stop, so endScreenLoading does nothing while
     * native capture is off.
     */
    private var nativeScreenLoadingHandler: NativeScreenLoadingHandlerImpl? = null
    /**
     * Created before the native handler and passed into its factory; endAll also uses it directly
     * to close open traces.
     */
    private var nativeScreenLoadingRepo: NativeScreenLoadingRepo? = null
    /**
     * Non-null only between a cross-platform start and a stop; every CP entry point silently does
     * nothing while it is null.
     */
    private var cpScreenLoadingHandler: CPScreenLoadingHandlerImpl? = null

    // Platform value 2 denotes a native Android app
    private fun isNativeApp(): Boolean =
        settingsManager.getEarlyCurrentPlatform(contextProvider.invoke()) == 2

    /**
     * A new validator is taken from the provider on every call, and Unit is passed because it
     * judges no argument.
     */
    private fun isValidToUseEndAPI(): Boolean =
        endScreenLoadingValidatorProvider.invoke().isValid(Unit)

    @WorkerThread
    private fun startNativeScreenLoadingCapturing() {
        // Reusing the existing repo lets repeated starts keep the data it already holds instead of
        // replacing it.
        if (nativeScreenLoadingRepo == null) {
            nativeScreenLoadingRepo = nativeScreenLoadingRepoFactory.create()
        }
        // let hands the function a non-null repo, which a smart cast on this mutable field could
        // not guarantee.
        nativeScreenLoadingRepo?.let(::createAndRegisterNativeScreenLoadingHandlerIfPossible)
    }

    @WorkerThread
    private fun createAndRegisterNativeScreenLoadingHandlerIfPossible(
        nativeScreenLoadingRepo: NativeScreenLoadingRepo
    ) {
        // The null guard means that calling start twice adds the handler to the activity callbacks
        // only once.
        if (nativeScreenLoadingHandler == null) {
            val nativeHandler =
                nativeScreenLoadingHandlerFactoryProvider.invoke().create(nativeScreenLoadingRepo)
            compositeApmUiTraceActivityCallbacks.add(nativeHandler)
            nativeScreenLoadingHandler = nativeHandler
        }
    }

    @WorkerThread
    private fun startCpScreenLoadingCapturing() {
        // As with the native path, the guard keeps a second start from registering another
        // handler.
        if (cpScreenLoadingHandler == null) {
            val handler = cpScreenLoadingHandlerProvider.invoke()
            compositeApmUiTraceActivityCallbacks.add(handler)
            cpScreenLoadingHandler = handler
        }
    }

    @WorkerThread
    private fun stopSynchronous() {
        // If any step throws, the remaining steps are skipped. For example, a failure while
        // stopping native capture leaves the CP handler registered and the cache intact; the error
        // is only reported.
        runCatching {
            stopNativeScreenLoadingCapturing()
            stopCpScreenLoading()
            cacheHandler.removeAll()
        }.onFailure { throwable ->
            reportAndLogError(logger, "Error while stopping screenLoading feature", throwable)
        }
    }

    @WorkerThread
    private fun stopNativeScreenLoadingCapturing() {
        // The handler is unregistered before the repo is cleared, so no activity event can feed
        // the repo while it is being emptied.
        nativeScreenLoadingHandler?.let(compositeApmUiTraceActivityCallbacks::remove)
        nativeScreenLoadingRepo?.clearAll()
        nativeScreenLoadingHandler = null
        nativeScreenLoadingRepo = null
    }

    @WorkerThread
    private fun stopCpScreenLoading() {
        cpScreenLoadingHandler?.let(compositeApmUiTraceActivityCallbacks::remove)
        cpScreenLoadingHandler = null
    }

    /**
     * Runs on the executor and only ever starts capture; when the feature is disabled it leaves
     * running handlers untouched.
     */
    override fun start() {
        executor.execute {
            if (configurationProvider.isAutoUiLoadingMetricsFullyEnabled()) {
                startSynchronous()
            }
        }
    }

    /**
     * Runs on the caller's thread and does not check the configuration. Each call starts just one
     * path, chosen by the platform value at that moment.
     */
    override fun startSynchronous() {
        runCatching {
            if (isNativeApp()) {
                startNativeScreenLoadingCapturing()
            } else {
                startCpScreenLoadingCapturing()
            }
        }.onFailure { throwable ->
            reportAndLogError(logger, "Error while starting ScreenLoading feature", throwable)
        }
    }

    /**
     * Checks the configuration again: enabled leads to an idempotent start, and disabled leads to
     * a full stop that also clears cached metrics.
     */
    override fun onStateChanged() {
        executor.execute {
            if (configurationProvider.isAutoUiLoadingMetricsFullyEnabled()) {
                startSynchronous()
            } else {
                stopSynchronous()
            }
        }
    }

    /**
     * Closes whatever is in progress on both paths. The path that is not running has null fields
     * and is skipped.
     */
    override fun endAll() {
        executor.execute {
            runCatching {
                nativeScreenLoadingRepo?.endAll()
                cpScreenLoadingHandler?.cacheSynchronous()
            }.onFailure { throwable ->
                reportAndLogError(
                    logger,
                    "An error occurred while caching screenLoading traces",
                    throwable
                )
            }
        }
    }

    /**
     * The call is dropped when the validator rejects it, when either argument is null, or when
     * native capture has not started.
     */
    override fun <T : Activity> endScreenLoading(
        activityClass: Class<T>?,
        timeMetric: EventTimeMetricCapture?
    ) {
        executor.execute {
            if (isValidToUseEndAPI() && activityClass != null && timeMetric != null) {
                nativeScreenLoadingHandler?.endScreenLoading(activityClass, timeMetric)
            }
        }
    }

    /**
     * Drops the call under the same conditions, but checks the cross-platform handler instead of
     * the native one.
     */
    override fun endScreenLoadingCP(timeStampMicro: Long?, uiTraceId: Long?) {
        executor.execute {
            if (isValidToUseEndAPI() && timeStampMicro != null && uiTraceId != null) {
                cpScreenLoadingHandler?.endScreenLoading(timeStampMicro, uiTraceId)
            }
        }
    }

    /**
     * Unlike endScreenLoadingCP, this runs on the caller's thread with no validator check, and it
     * reads the handler field outside the executor.
     */
    override fun reportScreenLoadingCP(startTimeStampMicro: Long?, durationMicro: Long?, uiTraceId: Long?) {
        if (startTimeStampMicro != null && durationMicro != null && uiTraceId != null) {
            cpScreenLoadingHandler?.reportScreenLoading(startTimeStampMicro, durationMicro, uiTraceId)
        }
    }

    /**
     * Also runs on the caller's thread and does nothing when no cross-platform handler is
     * registered.
     */
    override fun cacheCurrentScreenLoadingCP() {
        cpScreenLoadingHandler?.cacheCurrentTrace()
    }
}
