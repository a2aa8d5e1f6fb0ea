package com.instabug.apm.fragment.model

/**
 * A fragment's collected span events, optionally tied to a session.
 */
data class FragmentSpans(
    val name: String,
    /** null when the fragment isn't attached to a session yet */
    var sessionId: String? = null,
    val events: MutableList<FragmentSpansEvent> = mutableListOf()
)
