/*
 * Defines the controls for fragment capturing: start, stop, feature disablement and session
 * change.
 */
package com.instabug.apm.fragment

internal interface FragmentSpansHelper {

    fun startFragmentsLifecycleCapturing()

    fun stopFragmentsLifecycleCapturing()

    fun onFeatureDisabled()

    fun onNewSessionStarted(sessionId: String)
}
