/*
 * Declares the callbacks that receive fragment lifecycle timing. Each lifecycle step has a Pre and
 * a Post method, and every one receives the Fragment concerned together with an
 * EventTimeMetricCapture. FragmentSpansHelperImpl registers an implementation with
 * FragmentEventDispatcher when capturing is allowed, and removes it when capturing stops.
 */
package com.instabug.apm.fragment

import androidx.fragment.app.Fragment

import com.instabug.apm.model.EventTimeMetricCapture

internal interface FragmentLifecycleEventListener {

    fun onFragmentPreAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreCreate(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostCreate(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreCreateView(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostCreateView(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreViewCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostViewCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreActivityCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostActivityCreated(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreViewStateRestore(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostViewStateRestore(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreStart(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostStart(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreResume(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostResume(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    fun onFragmentPreDeAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture)
    fun onFragmentPostDeAttach(fragment: Fragment, timeCapture: EventTimeMetricCapture)

    /**
     * FragmentSpansHelperImpl calls this just before it removes the listener from
     * FragmentEventDispatcher, both when capturing stops and when the feature is disabled.
     */
    fun cleanup()
}
