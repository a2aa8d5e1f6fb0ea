package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventDispatcher
import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationProvider
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.APMLogger
import com.instabug.library.factory.Factory
import java.util.concurrent.Executor

/**
 * manages the lifecycle of different compose spans
 */
internal class ComposeSpansManager(
    private val apmConfigurations: ApmConfigurationProvider,
    private val executor: Executor,
    private val listenerFactory: Factory<ComposeEventListener>,
    private val configurations: ComposeConfigurationProvider,
    private val handler: ComposeSpansHandler
) : ComposeSpansController {
    /**
     * Kept non-null only while registered with the dispatcher, so it is created and registered at
     * most once.
     */
    private var listener: ComposeEventListener? = null

    private fun startListening() {
        synchronized(this) {
            // Listening starts only when compose spans are enabled and no listener is registered
            // yet.
            if (listener == null && configurations.getEnabled()) {
                listener = listenerFactory.create()

                listener?.let {
                    ComposeEventDispatcher.addListener(it)
                }
            }
        }
    }

    private fun stopListening() {
        synchronized(this) {
            // Unregisters the same instance that was registered, then clears it so listening can
            // start again.
            listener?.let {
                ComposeEventDispatcher.removeListener(it)
                listener = null
            }
        }
    }

    /**
     * when span tracking is disabled, resets the stored span durations
     */
    private fun stopWhenDisabled() {
        // Compose spans can be enabled while span tracking is off, in which case listening
        // continues but stored durations are reset.
        if (configurations.isSpanTrackingEnabled().not()) {
            handler.resetSpanDurations()
        }
    }

    /**
     * sets compose spans enabled or not then syncs listening
     * @param enabled
     */
    private fun setEnabledInternal(enabled: Boolean) {
        configurations.setEnabled(enabled)
        syncListeningAsync()
    }

    override fun startListeningAsync() {
        executor.execute {
            startListening()
        }
    }

    /**
     * starts or stops listening based on the current enabled state
     */
    override fun syncListeningAsync() {
        // Runs on the executor so enabling and disabling are applied in submission order.
        executor.execute {
            if (configurations.getEnabled()) {
                startListening()
                stopWhenDisabled()
            } else {
                stopListening()
                // Disabling also deletes all stored compose span data.
                handler.clearAll()
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // The checks run in order and log the first failing condition; the enabled state is
        // changed only when all pass.
        if (apmConfigurations.isApmEnabledForCompany().not()) {
            APMLogger.e("setComposableSpansEnabled wasn’t called as the performance monitoring product (APM) seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information.")
        } else if (apmConfigurations.isApmEnabledLocally().not()) {
            APMLogger.e("setComposableSpansEnabled wasn't called as the performance monitoring product (APM) seems to be disabled from your side. Please make sure to enable it first by following the instructions at this link: https://docs.instabug.com/reference/showing-and-manipulating-the-invocation#enable-or-disable-apm")
        } else if (configurations.isFeatureAvailable().not()) {
            APMLogger.e("setComposableSpansEnabled wasn’t called as the feature seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information.")
        } else {
            setEnabledInternal(enabled)
        }
    }
}
