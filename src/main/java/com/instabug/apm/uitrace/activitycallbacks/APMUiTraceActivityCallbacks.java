/*
 * Declares main-thread hooks for each activity lifecycle stage, and every hook does nothing by
 * default, so an implementer overrides only the stages it needs. The pre-create, create and resume
 * hooks receive a UI trace id alongside the time capture. The other timed hooks get only the
 * capture. Stop, save-state and destroy receive no capture at all. Two more hooks start and stop
 * observing APM sessions and carry no threading annotation.
 */
package com.instabug.apm.uitrace.activitycallbacks;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.model.EventTimeMetricCapture;

public interface APMUiTraceActivityCallbacks {

    @MainThread
    default void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState, @NonNull EventTimeMetricCapture timeMetric, long uiTraceId) {
        // do nothing
    }

    @MainThread
    default void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState, @NonNull EventTimeMetricCapture timeMetric, long uiTraceId) {
        // do nothing
    }

    /**
     * Unlike the two create hooks before it, post-create receives only the time capture and no UI
     * trace id.
     */
    @MainThread
    default void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState, @NonNull EventTimeMetricCapture timeMetric) {
        // do nothing
    }

    @MainThread
    default void onActivityPreStarted(@NonNull Activity activity, @NonNull EventTimeMetricCapture timeMetric) {
        // do nothing
    }

    @MainThread
    default void onActivityStarted(@NonNull Activity activity, @NonNull EventTimeMetricCapture timeMetric) {
        // do nothing
    }

    @MainThread
    default void onActivityPostStarted(@NonNull Activity activity, @NonNull EventTimeMetricCapture timeMetric) {
        // do nothing
    }

    @MainThread
    default void onActivityPreResumed(@NonNull Activity activity, @NonNull EventTimeMetricCapture timeMetric) {
        // do nothing
    }

    @MainThread
    default void onActivityResumed(@NonNull Activity activity, @NonNull EventTimeMetricCapture timeMetric, long uiTraceId) {
        // do nothing
    }

    @MainThread
    default void onActivityPostResumed(@NonNull Activity activity, @NonNull EventTimeMetricCapture timeMetric) {
        // do nothing
    }

    @MainThread
    default void onActivityPaused(@NonNull Activity activity, @NonNull EventTimeMetricCapture timeMetric) {
        // do nothing
    }

    /**
     * Receives a flag saying whether the activity is stopping because of a configuration change,
     * and no time capture.
     */
    @MainThread
    default void onActivityStopped(@NonNull Activity activity, boolean isChangingConfigurations) {
        // do nothing
    }

    @MainThread
    default void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // do nothing
    }

    @MainThread
    default void onActivityDestroyed(@NonNull Activity activity) {
        // do nothing
    }

    /**
     * Not marked for the main thread, unlike the lifecycle hooks; it pairs with
     * stopObservingAPMSessions below.
     */
    default void observeAPMSessions() {
        // do nothing
    }

    default void stopObservingAPMSessions() {
        // do nothing
    }

}
