// Stand-in for the core SDK (com.instabug.library), which can't be had: the core's entry points that features call, and the
// places where a feature hands the core its session-data providers.
package com.instabug.library.core

import android.util.Log
import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionV3.providers.FeatureSessionLazyDataProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object InstabugCore {
    private const val TAG = "IBG-Core"

    private val readinessNotifications = AtomicInteger()

    private val lazyDataProviders = CopyOnWriteArrayList<FeatureSessionLazyDataProvider>()
    private val dataControllers = CopyOnWriteArrayList<FeatureSessionDataController>()
    private val experiments = CopyOnWriteArrayList<String>()

    /** Logs; never throws. */
    @JvmStatic
    fun reportError(throwable: Throwable, message: String?) {
        runCatching { Log.e(TAG, message.toString(), throwable) }
    }

    /** A feature says its data for the sessions that [filter] accepts may now be ready. */
    @JvmStatic
    fun notifyV3SessionDataReadiness(filter: (String) -> Boolean) {
        readinessNotifications.incrementAndGet()
        runCatching { Log.d(TAG, "V3 session data readiness notified") }
    }

    /**
     * Asks every registered lazy data provider; a session is ready only when all of them say so
     * (a session a provider leaves out counts as ready).
     */
    @JvmStatic
    fun isV3SessionDataReady(sessionIds: List<String>): Map<String, Boolean> {
        val result = sessionIds.associateWithTo(LinkedHashMap()) { true }
        for (provider in lazyDataProviders) {
            provider.isDataReady(sessionIds).forEach { (id, ready) ->
                if (!ready && id in result) result[id] = false
            }
        }
        return result
    }

    @JvmStatic
    fun registerFeatureSessionLazyDataProvider(provider: FeatureSessionLazyDataProvider) {
        lazyDataProviders.addIfAbsent(provider)
    }

    @JvmStatic
    fun registerFeatureSessionDataController(controller: FeatureSessionDataController) {
        dataControllers.addIfAbsent(controller)
    }

    @JvmStatic
    fun getFeatureSessionDataControllers(): List<FeatureSessionDataController> = dataControllers.toList()

    /** The experiments the host app added, oldest first (APM stores them per session). */
    @JvmStatic
    fun getExperiments(): List<String> = experiments.toList()

    /** The host app's experiments entry: adds each name once. */
    @JvmStatic
    fun addExperiments(names: List<String>) {
        names.forEach { experiments.addIfAbsent(it) }
    }

    @JvmStatic
    fun getV3SessionDataReadinessNotificationCount(): Int = readinessNotifications.get()

    /** Drops what was recorded and registered (for tests). */
    @JvmStatic
    fun reset() {
        readinessNotifications.set(0)
        lazyDataProviders.clear()
        dataControllers.clear()
        experiments.clear()
    }
}
