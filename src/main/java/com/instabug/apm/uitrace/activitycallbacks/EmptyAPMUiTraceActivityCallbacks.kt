/*
 * Implements APMUiTraceActivityCallbacks with no overrides, so every event runs the interface's
 * own default bodies.
 */
package com.instabug.apm.uitrace.activitycallbacks

class EmptyAPMUiTraceActivityCallbacks : APMUiTraceActivityCallbacks
