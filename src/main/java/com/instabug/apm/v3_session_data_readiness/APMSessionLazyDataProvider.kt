/*
 * Answers whether APM data for given session ids is ready: every id starts as ready, and each
 * registered handler may mark ids as not ready.
 */
package com.instabug.apm.v3_session_data_readiness

import com.instabug.library.sessionV3.providers.FeatureSessionLazyDataProvider
import java.util.Collections
import java.util.WeakHashMap

internal class APMSessionLazyDataProvider : FeatureSessionLazyDataProvider {
    /**
     * Weakly held, so a handler that nothing else references drops out without being unregistered.
     */
    private val handlers: MutableSet<APMSessionReadinessHandler> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    private fun handleReadiness(readiness: SessionReadinessMap) {
        synchronized(handlers) {
            handlers.forEach { handler ->
                handler.handle(readiness)
            }
        }
    }

    fun registerHandler(handler: APMSessionReadinessHandler) {
        handlers.add(handler)
    }

    fun unregisterHandler(handler: APMSessionReadinessHandler) {
        handlers.remove(handler)
    }



    override fun isDataReady(sessionIds: List<String>): Map<String, Boolean> {

        val readiness = sessionIds.associateWith { SessionReadiness() }

        handleReadiness(readiness)

        // Example: for ids a and b, if one handler marks b, the result is {a=true, b=false}; an
        // empty list still runs the handlers and returns an empty map.
        return readiness.mapValues {
            it.value.isReady
        }

    }
}
