/*
 * Keeps at most one open span per fragment, in a weak map. onPreStep opens the span when none
 * exists and remembers the step and its capture. onPostStep pairs the capture with that step and
 * appends one event. saveSpan hands the span to the spans handler after resume, and dropSpan
 * discards it on attach and on detach. Every read or write of the map goes through a method
 * synchronized on this instance.
 */
package com.instabug.apm.fragment

import androidx.fragment.app.Fragment
import com.instabug.apm.di.Provider
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.fragment.model.FragmentSpansEvent
import com.instabug.apm.handler.fragment.FragmentSpansHandler
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.WeakHashMap

/**
 * Turns a fragment's lifecycle steps into one span: each pre/post pair becomes an event named after
 * the step, starting at the pre capture's timestamp and lasting until the post capture (both in
 * microseconds). A span opens with the first step seen for a fragment (attach, or start when the
 * fragment is shown again) and is saved after its resume step, for the current session, or with no
 * session when none is running. A fragment detached before it resumed is dropped. Fragments are
 * held weakly.
 */
internal class FragmentLifecycleEventListenerImpl(
    private val fragmentSpansHandlerProvider: Provider<FragmentSpansHandler?>,
    private val sessionHandler: SessionHandler
) : FragmentLifecycleEventListener {

    /**
     * Holds at most one pending step. A new pre step overwrites a pending one whose post never
     * came, so that earlier step records no event.
     */
    private class OpenSpan(val spans: FragmentSpans) {
        var pendingStep: String? = null
        var pendingCapture: EventTimeMetricCapture? = null
    }

    /**
     * An entry goes away once its fragment is garbage collected, so a span never saved or dropped
     * does not outlive its fragment.
     */
    private val openSpans = WeakHashMap<Fragment, OpenSpan>()

    @Synchronized
    private fun onPreStep(fragment: Fragment, step: String, timeCapture: EventTimeMetricCapture) {
        // After a span is saved at resume, the next pre step, such as onStart, finds no entry and
        // opens a fresh span named after the fragment's simple class name.
        val openSpan = openSpans.getOrPut(fragment) { OpenSpan(FragmentSpans(fragment.javaClass.simpleName)) }
        openSpan.pendingStep = step
        openSpan.pendingCapture = timeCapture
    }

    @Synchronized
    private fun onPostStep(fragment: Fragment, step: String, timeCapture: EventTimeMetricCapture) {
        val openSpan = openSpans[fragment] ?: return
        val preCapture = openSpan.pendingCapture
        // A post step is ignored unless it matches the pending step, e.g. pre onCreate followed by
        // post onStart adds nothing.
        if (openSpan.pendingStep != step || preCapture == null) return
        // E.g. a pre capture at 1_000_000 µs and a post 2_500 µs later add an event starting at
        // 1_000_000 with duration 2_500.
        openSpan.spans.events += FragmentSpansEvent(
            name = step,
            startTime = preCapture.timeStampMicro,
            duration = timeCapture.getDurationMicroStartingFrom(preCapture),
            startTimeNano = preCapture.nanoTime
        )
        // Clearing the pending step means a repeated post for the same step cannot add a second
        // event.
        openSpan.pendingStep = null
        openSpan.pendingCapture = null
    }

    @Synchronized
    private fun saveSpan(fragment: Fragment) {
        // Removing first means a span is saved at most once; a second post resume finds no entry
        // and returns.
        val openSpan = openSpans.remove(fragment) ?: return
        // A span with no events is not saved, e.g. when resume's post had no matching pre and
        // nothing else was recorded.
        if (openSpan.spans.events.isEmpty()) return
        // The session is read at save time, not when the span opened, so a span that spans a
        // session change belongs to the newer session.
        openSpan.spans.sessionId = sessionHandler.currentSession?.id
        // When the provider gives no handler, the span is lost, since it was already removed from
        // the map.
        fragmentSpansHandlerProvider()?.saveFragment(openSpan.spans)
    }

    @Synchronized
    private fun dropSpan(fragment: Fragment) {
        openSpans.remove(fragment)
    }

    override fun onFragmentPreAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture) {
        // An attach always opens a new span for the fragment.
        dropSpan(fragment)
        onPreStep(fragment, STEP_ATTACH, timeCapture)
    }

    override fun onFragmentPostAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPostStep(fragment, STEP_ATTACH, timeCapture)

    override fun onFragmentPreCreate(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPreStep(fragment, STEP_CREATE, timeCapture)

    override fun onFragmentPostCreate(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPostStep(fragment, STEP_CREATE, timeCapture)

    override fun onFragmentPreCreateView(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPreStep(fragment, STEP_CREATE_VIEW, timeCapture)

    override fun onFragmentPostCreateView(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPostStep(fragment, STEP_CREATE_VIEW, timeCapture)

    override fun onFragmentPreViewCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPreStep(fragment, STEP_VIEW_CREATED, timeCapture)

    override fun onFragmentPostViewCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPostStep(fragment, STEP_VIEW_CREATED, timeCapture)

    override fun onFragmentPreActivityCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPreStep(fragment, STEP_ACTIVITY_CREATED, timeCapture)

    override fun onFragmentPostActivityCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPostStep(fragment, STEP_ACTIVITY_CREATED, timeCapture)

    override fun onFragmentPreViewStateRestore(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPreStep(fragment, STEP_VIEW_STATE_RESTORED, timeCapture)

    override fun onFragmentPostViewStateRestore(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPostStep(fragment, STEP_VIEW_STATE_RESTORED, timeCapture)

    override fun onFragmentPreStart(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPreStep(fragment, STEP_START, timeCapture)

    override fun onFragmentPostStart(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPostStep(fragment, STEP_START, timeCapture)

    override fun onFragmentPreResume(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        onPreStep(fragment, STEP_RESUME, timeCapture)

    override fun onFragmentPostResume(fragment: Fragment, timeCapture: EventTimeMetricCapture) {
        onPostStep(fragment, STEP_RESUME, timeCapture)
        // The resume event is appended before saving, so it is part of the saved span.
        saveSpan(fragment)
    }

    /**
     * After the pre detach drops the span, the post detach finds nothing unless a pre step arrived
     * in between.
     */
    override fun onFragmentPreDeAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        dropSpan(fragment)

    override fun onFragmentPostDeAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture) =
        dropSpan(fragment)

    @Synchronized
    override fun cleanup() {
        // Open spans are discarded unsaved; a fragment part-way through its lifecycle starts a new
        // span at its next pre step, without the earlier steps.
        openSpans.clear()
    }

    /**
     * These strings are the stored event names, and they pair each pre call with its post call.
     */
    private companion object {
        const val STEP_ATTACH = "onAttach"
        const val STEP_CREATE = "onCreate"
        const val STEP_CREATE_VIEW = "onCreateView"
        const val STEP_VIEW_CREATED = "onViewCreated"
        const val STEP_ACTIVITY_CREATED = "onActivityCreated"
        const val STEP_VIEW_STATE_RESTORED = "onViewStateRestored"
        const val STEP_START = "onStart"
        const val STEP_RESUME = "onResume"
    }
}
