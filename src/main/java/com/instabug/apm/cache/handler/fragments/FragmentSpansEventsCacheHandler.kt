/*
 * Declares storage for fragment span events, which are saved and read back in groups keyed by a
 * fragment's Long id.
 */
package com.instabug.apm.cache.handler.fragments

import com.instabug.apm.cache.model.FragmentSpansEventCacheModel
import com.instabug.apm.fragment.model.FragmentSpansEvent

internal interface FragmentSpansEventsCacheHandler {
    fun getEventsForFragment(fragmentId: Long): List<FragmentSpansEventCacheModel>

    fun saveEvents(
        events: List<FragmentSpansEvent>,
        fragmentId: Long
    )
}
