/*
 * Contract for registering and unregistering Choreographer frame callbacks.
 */
package com.instabug.apm.uitrace.uihangs

import android.view.Choreographer

internal interface APMChoreographer {
    fun addCallback(callback: Choreographer.FrameCallback)
    fun removeCallback(callback: Choreographer.FrameCallback)
}
