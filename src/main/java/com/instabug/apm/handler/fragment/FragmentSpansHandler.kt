package com.instabug.apm.handler.fragment

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.fragment.model.FragmentSpans

/**
 * Stores fragment spans and keeps the per-session counts in step.
 */
internal interface FragmentSpansHandler {

    /**
     * Saves a fragment span and its events. Returns false if the feature is
     * disabled or the write failed.
     */
    fun saveFragment(fragmentSpans: FragmentSpans): Boolean

    /**
     * Retrieves all cached fragment spans for a session ID.
     * @param sessionId The session ID to retrieve fragments for
     * @return List of cached fragments belonging to that session, or empty list
     */
    fun getFragmentsForSession(sessionId: String): List<FragmentSpansCacheModel>

    /**
     * Clears all cached fragment spans and resets metadata counts.
     */
    fun clearCache()

    /**
     * Called when a new session starts.
     * Drops invalid dangling fragments and migrates the remaining ones to the
     * given session where possible.
     * @param sessionId The new session ID
     */
    fun onNewSession(sessionId: String)
}
