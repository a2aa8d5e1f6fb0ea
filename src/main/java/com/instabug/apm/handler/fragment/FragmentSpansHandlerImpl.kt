/*
 * Keeps fragment spans and their events in cache stores, gated by the APM and fragment-spans
 * configuration flags. A save writes the fragment row first, then its events under the returned
 * id, then updates that session's counts and trims the store. A new session drops invalid dangling
 * fragments and moves the rest into it. Reads attach each fragment's cached events before
 * returning.
 */
package com.instabug.apm.handler.fragment

import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandler
import com.instabug.apm.cache.handler.fragments.FragmentSpansEventsCacheHandler
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.logger.internal.Logger

/**
 * Saving, reading, clearing and session migration lock on this instance.
 */
internal class FragmentSpansHandlerImpl(
    private val fragmentSpansCacheHandler: FragmentSpansCacheHandler,
    private val fragmentSpansEventsCacheHandler: FragmentSpansEventsCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val apmLogger: Logger,
) : FragmentSpansHandler {

    /**
     * Updates session counts and trims. Called on a successful save of a fragment
     * with a session and on dangling-fragment migration.
     */
    private fun updateCountsAndTrim(sessionId: String, addedCount: Int) {
        // The total is raised before trimming, so a span removed by the trim below is counted in
        // both the total and the dropped count.
        sessionMetaDataCacheHandler.addToFragmentSpansTotalCount(sessionId, addedCount)

        // The result of the per-session trim is taken as the number of spans removed for that
        // session.
        val dropped =
            fragmentSpansCacheHandler.trimToLimit(
                sessionId,
                apmConfigurationProvider.fragmentSpansLimitPerRequest
            )
        // A null or zero result records nothing and logs nothing.
        if (dropped != null && dropped > 0) {
            sessionMetaDataCacheHandler.addToFragmentSpansDroppedCount(sessionId, dropped)
            apmLogger.d("Fragment spans dropped count: $dropped")
        }

        // A second trim with no session id applies the store limit after the per-session one.
        fragmentSpansCacheHandler.trimToLimit(apmConfigurationProvider.fragmentSpansStoreLimit)
    }

    private fun canSaveFragment(): Boolean {
        return apmConfigurationProvider.isFragmentSpansEnabled &&
            apmConfigurationProvider.isAPMEnabled
    }

    override fun saveFragment(fragmentSpans: FragmentSpans): Boolean {
        synchronized(this) {
            // When saving is disabled, id stays null, so the method returns false without writing
            // anything.
            val id = if (canSaveFragment()) {
                fragmentSpansCacheHandler.saveFragment(fragmentSpans)
            } else {
                null
            }
            // A value of -1 is treated as a failed write, and events are saved only once the
            // fragment has a valid id.
            if (id == null || id == -1L) {
                return false
            }
            fragmentSpansEventsCacheHandler.saveEvents(fragmentSpans.events, id)
            // Fragments without a session skip counting here, and onNewSession counts them when
            // they are migrated.
            fragmentSpans.sessionId?.let { sessionId ->
                updateCountsAndTrim(sessionId, 1)
            }
            return true
        }
    }

    override fun onNewSession(sessionId: String) {
        synchronized(this) {
            // Invalid dangling fragments are dropped first, so they are neither migrated nor
            // counted.
            fragmentSpansCacheHandler.dropInvalidDanglingOccurrences()
            val migrated = fragmentSpansCacheHandler.migrateDanglingOccurrencesIfPossible(sessionId)
            // Counts and trims only when at least one fragment moved, adding the migrated number
            // to the total.
            if (migrated > 0) updateCountsAndTrim(sessionId, migrated)
        }
    }

    override fun getFragmentsForSession(sessionId: String): List<FragmentSpansCacheModel> {
        synchronized(this) {
            val fragments =
                fragmentSpansCacheHandler.getFragmentsForSession(sessionId)
            if (fragments.isEmpty()) {
                return emptyList()
            }
            // Events are fetched per fragment by its id and appended to that fragment's own events
            // list.
            fragments.forEach { fragment ->
                val events = fragmentSpansEventsCacheHandler.getEventsForFragment(fragment.id)
                fragment.events.addAll(events)
            }
            return fragments
        }
    }

    override fun clearCache() {
        synchronized(this) {
            // Counts are reset together with the data, so totals do not outlive the cleared rows.
            fragmentSpansCacheHandler.clearAll()
            sessionMetaDataCacheHandler.resetFragmentSpansCounts()
        }
    }
}
