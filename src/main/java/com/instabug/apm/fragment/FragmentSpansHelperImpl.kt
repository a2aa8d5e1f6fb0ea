/*
 * Controls fragment lifecycle capturing by adding a FragmentLifecycleEventListener to
 * FragmentEventDispatcher or removing it, and by forwarding session and cache work to a
 * FragmentSpansHandler. Each public method only queues its work on the injected executor and
 * returns at once. Starting and new-session handling are gated by canStartFragmentsCapturing,
 * which is evaluated when a task runs, not when it is queued. Any Throwable thrown by a task is
 * caught, reported as a non-fatal and logged.
 */
package com.instabug.apm.fragment

import androidx.annotation.VisibleForTesting

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.fragment.FragmentSpansHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics

import java.util.concurrent.Executor

/**
 * Starts and stops fragments lifecycle capturing on the given executor,
 * reporting any failure as a non-fatal.
 */
internal class FragmentSpansHelperImpl(
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val fragmentsLifecycleListener: FragmentLifecycleEventListener,
    private val fragmentSpansHandlerProvider: Provider<FragmentSpansHandler?>,
    private val executor: Executor,
    private val logger: Logger
) : FragmentSpansHelper {

    /**
     * Adds the listener only if APM and fragment spans are both enabled when the task runs;
     * otherwise the task does nothing.
     */
    override fun startFragmentsLifecycleCapturing() {
        executor.execute {
            val onFailureLog = "starting fragments capturing feature"
            runCatching {
                if (canStartFragmentsCapturing()) {
                    FragmentEventDispatcher.addListener(fragmentsLifecycleListener)
                }
            }.onFailure { throwable ->
                val diagnosticsErrorMessage = "Error occurred while $onFailureLog: ${throwable.message}"
                // After it is reported, the failure is swallowed and never reaches the executor.
                // The message embeds throwable.message, which appears as "null" when the throwable
                // has no message.
                IBGDiagnostics.reportNonFatal(throwable, diagnosticsErrorMessage)
                logger.logSDKProtected(diagnosticsErrorMessage)
            }
        }
    }

    override fun stopFragmentsLifecycleCapturing() {
        executor.execute {
            val onFailureLog = "stopping fragments capturing feature"
            runCatching {
                stopSynchronous()
            }.onFailure { throwable ->
                val diagnosticsErrorMessage = "Error occurred while $onFailureLog: ${throwable.message}"
                IBGDiagnostics.reportNonFatal(throwable, diagnosticsErrorMessage)
                logger.logSDKProtected(diagnosticsErrorMessage)
            }
        }
    }

    /**
     * This does more than stopping: it also clears the handler's in-memory cache. If the provider
     * yields null, the cache clear is skipped. If stopSynchronous throws, the cache clear is not
     * reached.
     */
    override fun onFeatureDisabled() {
        executor.execute {
            val onFailureLog = "handling fragments capturing feature feature disabled"
            runCatching {
                // stop capturing
                stopSynchronous()

                // clear in memory cache
                fragmentSpansHandlerProvider()?.clearCache()
            }.onFailure { throwable ->
                val diagnosticsErrorMessage = "Error occurred while $onFailureLog: ${throwable.message}"
                IBGDiagnostics.reportNonFatal(throwable, diagnosticsErrorMessage)
                logger.logSDKProtected(diagnosticsErrorMessage)
            }
        }
    }

    /**
     * Runs on the calling thread, and its only callers are executor tasks. If cleanup throws,
     * removeListener is not reached.
     */
    private fun stopSynchronous() {
        // cleanup listener memory references and caches
        fragmentsLifecycleListener.cleanup()

        // remove listener from dispatcher
        FragmentEventDispatcher.removeListener(fragmentsLifecycleListener)
    }

    /**
     * Requires both flags. Because && short-circuits, the fragment spans flag is not read when APM
     * is disabled.
     */
    @VisibleForTesting
    fun canStartFragmentsCapturing(): Boolean {
        return apmConfigurationProvider.isAPMEnabled() && apmConfigurationProvider.isFragmentSpansEnabled()
    }

    /**
     * The session id reaches the handler only while capturing is allowed, and it is dropped if the
     * provider returns null.
     */
    override fun onNewSessionStarted(sessionId: String) {
        executor.execute {
            val onFailureLog = "handling fragment capturing on new session started"
            runCatching {
                if (canStartFragmentsCapturing()) {
                    fragmentSpansHandlerProvider()?.onNewSession(sessionId)
                }
            }.onFailure { throwable ->
                val diagnosticsErrorMessage = "Error occurred while $onFailureLog: ${throwable.message}"
                IBGDiagnostics.reportNonFatal(throwable, diagnosticsErrorMessage)
                logger.logSDKProtected(diagnosticsErrorMessage)
            }
        }
    }
}
