/*
 * Keeps web view trace listeners attached to the shared WebViewEventDispatcher only while web view
 * tracing is enabled. Every public method runs its work on the injected executor, so configuration
 * is read when the task runs, not when the method is called. Listeners this class attaches are
 * tracked in a set. When tracing is found disabled, stored traces are cleared and each tracked
 * listener is detached and forgotten.
 */
package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.webview.dispatch.WebViewEventDispatcher
import com.instabug.apm.webview.dispatch.WebViewEventListener
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

internal class WebViewTraceManagerImpl(
    private val webViewTraceConfigurations: WebViewTraceConfigurationProvider,
    private val apmConfigurations: APMConfigurationProvider,
    private val handler: Provider<WebViewTraceHandler?>,
    private val logger: Provider<Logger>,
    private val executor: Executor,
) : WebViewTraceManager {

    /**
     * Weak keys mean the set does not keep a listener alive. The synchronized wrapper guards
     * single add and remove calls.
     */
    private val listeners = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<WebViewEventListener, Boolean>())
    )

    /**
     * Runs on the current thread, so it is only called from executor tasks. It acts only when
     * tracing is disabled. Enabling attaches nothing here; listeners arrive through
     * registerWebViewEventListener.
     */
    private fun onStateChangeSynchronous() {
        if (!webViewTraceConfigurations.enabled){
            // If the provider yields null, clearing traces is skipped, but listeners are still
            // detached below.
            handler()?.clearAll()
            listeners.forEach { listener ->
                WebViewEventDispatcher -= listener
            }
            // Emptying the set after detaching means a later disable finds nothing left to remove.
            listeners.clear()
        }
    }

    private fun setWebViewTracesSdkEnabledValue(isEnabled: Boolean) {
        // The new value is written before re-evaluating, so onStateChangeSynchronous reads it. For
        // example, passing false turns tracing off and then triggers the clear and detach.
        webViewTraceConfigurations.setSdkEnabled(isEnabled)
        onStateChangeSynchronous()
    }

    override fun onStateChanged() {
        executor.execute {
            onStateChangeSynchronous()
        }
    }

    /**
     * Checks each prerequisite feature in order, logging an error for the first
     * one that is not enabled; otherwise applies [isEnabled].
     */
    override fun setSDKEnabled(
        isEnabled: Boolean
    ) {
        executor.execute {
            // Only the first failing check logs an error, and the stored SDK value stays
            // unchanged.
            when {
                !apmConfigurations.isAPMFeatureAvailable -> {
                    logger().e("setWebViewsEnabled wasn’t called as the feature seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information.")
                }

                !apmConfigurations.isAPMSdkEnabled -> {
                    logger().e("setWebViewsEnabled wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.instabug.com/reference#enable-or-disable-apm")
                }

                !apmConfigurations.isUiTraceSdkEnabled -> {
                    logger().e("setWebViewsEnabled wasn't called. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.instabug.com/reference/enable-or-disable-auto-ui-trace")
                }

                !apmConfigurations.isUiLoadingMetricsFeatureEnabled -> {
                    logger().e("setWebViewsEnabled wasn’t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
                }

                !apmConfigurations.isUiLoadingMetricsSdkEnabled -> {
                    logger().e("setWebViewsEnabled wasn't called. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.instabug.com/reference/enable-or-disable-screen-loading")
                }

                !webViewTraceConfigurations.featureEnabled -> {
                    logger().e("setWebViewsEnabled wasn’t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
                }

                else -> {
                    // Reached only when all six prerequisite checks pass.
                    setWebViewTracesSdkEnabledValue(isEnabled)
                }
            }
        }
    }


    // Add the listener to the dispatcher if web view traces are enabled
    override fun registerWebViewEventListener(listener: WebViewTraceEventListener) {
        executor.execute {
            // When tracing is disabled, the listener is neither attached nor tracked, so it must
            // be registered again after re-enabling.
            if (webViewTraceConfigurations.enabled) {
                WebViewEventDispatcher += listener
                listeners.add(listener)
            }
        }
    }

    // 1. Remove the listener from the dispatcher
    // 2. Remove the listener from the set
    override fun unregisterWebViewEventListener(listener: WebViewTraceEventListener) {
        executor.execute {
            // Unlike registration, this is not gated on the enabled flag.
            WebViewEventDispatcher -= listener
            listeners.remove(listener)
        }
    }
}
