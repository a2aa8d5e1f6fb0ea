/*
 * Declares storage for fragment span records: saving one, trimming to a count limit overall or per
 * session, reading a session's records, clearing, and handling dangling occurrences.
 */
package com.instabug.apm.cache.handler.fragments

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.fragment.model.FragmentSpans

internal interface FragmentSpansCacheHandler {
    fun saveFragment(fragmentSpans: FragmentSpans): Long?

    fun trimToLimit(limit: Int)

    fun trimToLimit(sessionId: String, limit: Int): Int?

    fun getFragmentsForSession(sessionID: String): List<FragmentSpansCacheModel>

    fun clearAll()

    fun migrateDanglingOccurrencesIfPossible(sessionId: String): Int

    fun dropInvalidDanglingOccurrences()
}
