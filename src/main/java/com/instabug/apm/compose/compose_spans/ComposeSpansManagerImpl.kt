/*
 * Registers or unregisters a single listener on ComposeEventDispatcher to follow the span
 * configuration. Each public entry point queues its work on the executor. The start and stop steps
 * lock on this, so queued tasks never register two listeners. setSDKEnabled stores the caller's
 * value only after passing three gates, then re-evaluates state, which may start or stop the
 * listener and clear stored data.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventDispatcher
import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.APMLogger
import com.instabug.library.factory.Factory
import java.util.concurrent.Executor

internal class ComposeSpansManagerImpl(
    private val apmConfigurations: APMConfigurationProvider,
    private val executor: Executor,
    private val listenerFactory: Factory<ComposeEventListener>,
    private val configurations: ComposeSpansConfigurationProvider,
    private val handler: ComposeSpansHandler,
) : ComposeSpansManager {

    /**
     * Non-null exactly while a listener is registered with the dispatcher.
     */
    private var listener: ComposeEventListener? = null

    private fun startSynchronous(): Unit = synchronized(this) {
        // already started
        if (listener != null) {
            return
        }

        // cannot start
        if (!configurations.getEnabled()) {
            return
        }

        // The listener is created and registered only when none exists and the feature is enabled.
        listener = listenerFactory.create().also {
            ComposeEventDispatcher.addListener(it)
        }
    }

    private fun stopSynchronous(): Unit = synchronized(this) {
        // already stopped
        val prev = listener ?: return

        // stopping
        ComposeEventDispatcher.removeListener(prev)
        listener = null
    }

    private fun clearSegmentationDataIfNotEnabled() {
        // When spans stay enabled but segmentation is off, stored segmentation data is cleared
        // while other span data is kept.
        if (!configurations.screenLoadingSegmentationBeEnabled) {
            handler.clearScreenLoadingSegmentationData()
        }
    }

    override fun start() = executor.execute {
        startSynchronous()
    }

    override fun onStateChanged() = executor.execute {
        if (configurations.getEnabled()) {
            startSynchronous()
            clearSegmentationDataIfNotEnabled()
        } else {
            stopSynchronous()
            // Disabling unsubscribes first and then wipes all stored span data.
            handler.clearAll()
        }
    }

    private fun setComposeSdkEnabledValue(isEnabled: Boolean) {
        // The value is stored before onStateChanged queues its task, so that task reads the
        // updated getEnabled.
        configurations.setSdkEnabled(isEnabled)
        onStateChanged()
    }

    override fun setSDKEnabled(isEnabled: Boolean) {
        // The gates are checked in this order: APM feature availability, APM SDK enabled, then
        // this feature's flag. The first one that fails logs an error and leaves the setting
        // unchanged.
        when {
            !apmConfigurations.isAPMFeatureAvailable -> {
                APMLogger.e("setComposableSpansEnabled wasn’t called as the performance monitoring product (APM) seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information.")
            }

            !apmConfigurations.isAPMSdkEnabled -> {
                APMLogger.e("setComposableSpansEnabled wasn't called as the performance monitoring product (APM) seems to be disabled from your side. Please make sure to enable it first by following the instructions at this link: https://docs.instabug.com/reference/showing-and-manipulating-the-invocation#enable-or-disable-apm")
            }
            !configurations.featureEnabled -> APMLogger.e("setComposableSpansEnabled wasn’t called as the feature seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information.")

            else -> {
                setComposeSdkEnabledValue(isEnabled)
            }
        }
    }
}
